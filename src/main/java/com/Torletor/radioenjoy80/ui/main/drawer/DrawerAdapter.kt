/*
 * Supplies the rows of the navigation drawer list from a list of `DrawerItem`. Each row shows the
 * item's text and an image loaded by Glide. Inflated rows are reused through a `ViewHolder` kept
 * in the view tag. The mutable `currentTextColor` and `currentBackgroundColor` are read on every
 * `getView`, so a change reaches only rows bound afterwards. The `SLOWLY_RADIO` and `DEMO` flavors
 * ignore them and draw white on transparent.
 */
package com.Torletor.radioenjoy80.ui.main.drawer

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.Torletor.radioenjoy80.library.extensions.toTreat
import com.Torletor.radioenjoy80.shared.Constantes
import com.bumptech.glide.Glide
import comPascal.radioenjoy80.BuildConfig
import comPascal.radioenjoy80.R
import java.lang.ref.WeakReference

/**
 * The default colors are resolved at construction; if the activity is already cleared, `!!` throws
 * `NullPointerException`.
 */
internal class DrawerAdapter(
    private val activity: WeakReference<Activity?>,
    private val items: ArrayList<DrawerItem>,
    var currentTextColor:Int = activity.get()?.let { ContextCompat.getColor(it, R.color.White) }!!,
    var currentBackgroundColor:Int = activity.get()?.let { ContextCompat.getColor(it, android.R.color.background_dark) }!!
) : BaseAdapter()
{
    // Caches the row's two child views so `findViewById` runs only when a row is first inflated.
    class ViewHolder
    {
        var textView:TextView? = null
        var imageView:ImageView? = null
    }

    override fun getCount(): Int {
        return items.count()
    }

    override fun getItem(position: Int): DrawerItem {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        // The position doubles as the id, so ids follow list order rather than item identity.
        return position.toLong()
    }

    override fun getView(
        position: Int,
        convertView: View?,
        parent: ViewGroup
    ): View {
        var convertViewLoc = convertView
        var viewHolder: ViewHolder?
        try {
            if (convertViewLoc == null) {
                // If the activity is gone, casting null to `LayoutInflater` throws, and the catch
                // below takes it.
                val inflater = activity.get()?.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                convertViewLoc = inflater.inflate(R.layout.drawer_list_item, null)
                viewHolder = ViewHolder()
                viewHolder.textView = convertViewLoc.findViewById<View>(R.id.textViewItemList) as TextView
                viewHolder.imageView = convertViewLoc.findViewById<View>(R.id.imageViewListItem) as ImageView
                convertViewLoc.tag = viewHolder
            } else {
                // A recycled view is assumed to carry the `ViewHolder` tag set when this adapter
                // inflated it.
                viewHolder = convertViewLoc.tag as ViewHolder
            }
            viewHolder.textView?.text = getItem(position).text
            activity.get()?.let {
                viewHolder.imageView?.let { it1 ->
                    Glide.with(it)
                        .load(getItem(position).drawable)
                        .into(it1)
                }
            }
            if (BuildConfig.FLAVOR != Constantes.FLAVOR_SLOWLY_RADIO
                && BuildConfig.FLAVOR != Constantes.FLAVOR_DEMO)
            {
                viewHolder.textView?.setTextColor(currentTextColor)
                convertViewLoc?.setBackgroundColor(currentBackgroundColor)
                // The icon is tinted with the same color as the text.
                viewHolder.imageView?.setColorFilter(currentTextColor)
            }
            else
            {
                activity.get()?.let {
                    viewHolder.textView?.setTextColor(ContextCompat.getColor(it, R.color.White))
                    convertViewLoc?.setBackgroundColor(ContextCompat.getColor(it,  android.R.color.transparent))
                    viewHolder.imageView?.setColorFilter(ContextCompat.getColor(it, R.color.White))
                }
            }
        }
        catch (ex:Exception)
        {
            ex.toTreat()
        }

        // If an exception struck before a new row was inflated, this is still null and `!!` throws
        // outside the try.
        return convertViewLoc!!
    }

}

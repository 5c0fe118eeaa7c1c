/*
 * Binds each Radio in the list to one row of the radio selection list. Rows alternate between two
 * background colors and show the radio's name and description from string resources, a fixed music
 * icon and the radio's own icon loaded with Glide. Each row's root view gets the radio id as its
 * tag and the one shared click listener, so a single listener serves every row and tells them
 * apart by tag. ViewHolder looks up the child views once when created; onBindViewHolder fills them
 * and passes any exception to toTreat.
 */
package com.Torletor.radioenjoy80.ui.radioselections.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.Torletor.radioenjoy80.library.extensions.toTreat
import com.Torletor.radioenjoy80.radio.Radio
import com.bumptech.glide.Glide

import comPascal.radioenjoy80.R

import java.util.ArrayList

/**
 * radios is mutable, but assigning it does not notify the adapter; getItemCount reads its size on
 * each call.
 */
class RadioSelectionActivityAdapter(var radios: ArrayList<Radio> = ArrayList<Radio>(), val onClickListener: View.OnClickListener) : RecyclerView.Adapter<RadioSelectionActivityAdapter.ViewHolder>() {


    public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row view itself.
        val view: View = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_item_radio_selection_layout, parent, false)

        return ViewHolder(view)
    }

    public override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        try {
            // Even positions get the dark card color, odd ones black: positions 0, 1, 2 give dark,
            // black, dark. Both branches set a color, so a recycled holder never keeps its old
            // one.
            if (position % 2 == 0) {
                holder.viewElement.setBackgroundColor(ContextCompat.getColor(holder.viewElement.getContext(),
                                com.karumi.dexter.R.color.cardview_dark_background))
            } else {
                holder.viewElement.setBackgroundColor(ContextCompat.getColor(holder.viewElement.getContext(), R.color.Black))
            }

            // Set on every bind because a recycled holder may still carry the id of the radio it
            // showed before.
            holder.viewElement.setTag(radios.get(position).id)
            holder.viewElement.setOnClickListener(onClickListener)

            // name and description are string resource ids; appName shows the name, title shows
            // the description and subtitle is cleared. A missing view makes the !! throw, which is
            // caught below.
            holder.appNameTextView!!.setText(holder.titleTextView!!.getContext().getString(radios
                            .get(position).name))
            holder.titleTextView!!.setText(holder.subTitleTextView!!.getContext()
                        .getString(radios
                               .get(position).description))
            holder.subTitleTextView!!.setText("")

            Glide.with(holder.smallIconImageView!!).load(R.drawable.ic_music).into(holder.smallIconImageView!!)
            Glide.with(holder.appNameTextView!!).load(radios
                            .get(position).iconDrawable).into(holder.largeIconImageView!!)
        } catch (exception: Exception) {
            exception.toTreat()
        }
    }

    public override fun getItemCount(): Int {
        return radios.size
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The nullable views are null when the inflated layout lacks that id; onBindViewHolder
         * uses !! on five of them.
         */
        var viewElement: View
        var appNameTextView: TextView?
        var titleTextView: TextView?
        var subTitleTextView: TextView?
        var smallIconImageView: ImageView?
        var largeIconImageView: ImageView?
        var foregroundImageView: ImageView?
        var backgroundRelativeLayout: RelativeLayout?

        init {
            viewElement = view
            appNameTextView = view.findViewById<TextView>(R.id.appName)
            titleTextView = view.findViewById<TextView>(androidx.media.R.id.title)
            subTitleTextView = view.findViewById<TextView>(R.id.subtitle)
            smallIconImageView = view.findViewById<ImageView>(R.id.smallIcon)
            largeIconImageView = view.findViewById<ImageView>(R.id.largeIcon)
            foregroundImageView = view.findViewById<ImageView>(R.id.foregroundImage)
            backgroundRelativeLayout = view.findViewById<RelativeLayout>(R.id.background)
        }
    }
}

/*
 * Shows a blurred background behind a list of the radios configured for the build flavor, and lets
 * the user pick one. onCreate only sets up the action bar and layout. onResume loads the
 * background and attaches a new adapter each time the screen comes back. A row click reads the
 * radio id from the view's tag (set by the adapter), records the choice, posts a
 * CurrentRadioUpdatedMessage, closes this screen and opens MainRadioLauncher. Exceptions in both
 * lifecycle methods go to toTreat instead of propagating.
 */
package com.Torletor.radioenjoy80.ui.radioselections

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.Torletor.radioenjoy80.library.extensions.toTreat
import com.Torletor.radioenjoy80.radio.Radio
import com.Torletor.radioenjoy80.radio.onUserHasSelectedRadio
import com.Torletor.radioenjoy80.radio.radiosListForFlavor
import com.Torletor.radioenjoy80.shared.eventbus.CurrentRadioUpdatedMessage
import com.Torletor.radioenjoy80.shared.utilities.getRxSharedPrefForContext
import com.Torletor.radioenjoy80.ui.main.MainRadioLauncher
import com.Torletor.radioenjoy80.ui.radioselections.adapter.RadioSelectionActivityAdapter
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import comPascal.radioenjoy80.BuildConfig
import comPascal.radioenjoy80.R

import java.util.ArrayList

import jp.wasabeef.glide.transformations.BlurTransformation

import org.greenrobot.eventbus.EventBus

class RadioSelectionActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)

            // The up arrow enabled here is handled in onOptionsItemSelected, where it just closes
            // the screen.
            supportActionBar?.setTitle(R.string.activity_radio_selection_title)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            setContentView(R.layout.activity_radios_list)
        } catch (exception: Exception) {
            exception.toTreat()
        }
    }

    override fun onResume() {
        try {
            super.onResume()

            // Runs on every resume, so the blurred background is requested again whenever the
            // screen returns, not just once.
            Glide.with(this).load(R.drawable.background_list).apply(RequestOptions.bitmapTransform(BlurTransformation(15, 12))).into(findViewById<ImageView>(R.id.imageBackgroundList))
            val listRadios: RecyclerView = findViewById<RecyclerView>(R.id.radiosList)
            // Throws NullPointerException when the map has no entry for this flavor; the catch
            // below then runs toTreat and no adapter is attached.
            val list: ArrayList<Radio> = radiosListForFlavor[BuildConfig.FLAVOR]!!

            val onClickListener: View.OnClickListener = object : View.OnClickListener {
                override fun onClick(view: View) {
                    // The adapter sets each row's tag to the radio id as an Int; a view without
                    // that tag would make this cast throw.
                    val clickedRadioId: Int = view.getTag() as Int

                    // The choice is recorded before the message is posted, so the new selection is
                    // already stored when the event is posted.
                    onUserHasSelectedRadio(clickedRadioId, getRxSharedPrefForContext(this@RadioSelectionActivity))

                    EventBus.getDefault().post(CurrentRadioUpdatedMessage())
                    // finish only marks this activity to close, so startActivity still runs from
                    // this context and the launcher replaces the list screen.
                    this@RadioSelectionActivity.finish()
                    val mainRadioEnjoyIntent: Intent = Intent(this@RadioSelectionActivity, MainRadioLauncher::class.java)
                    this@RadioSelectionActivity.startActivity(mainRadioEnjoyIntent)
                }
            }

            // A new adapter and layout manager replace the old ones on every resume, so the list
            // reflects radiosListForFlavor each time.
            listRadios.setAdapter(RadioSelectionActivityAdapter(list, onClickListener))
            listRadios.setLayoutManager(LinearLayoutManager(this))
        } catch (exception: Exception) {
            exception.toTreat()
        }
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            // The up arrow closes the screen without changing the selection; any other item falls
            // through to the default handling.
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}

/*
 * A rating dialog whose settings live in Builder and are read in onCreate, which sets the starting
 * stars and wires two buttons. Submit compares the current rating with the threshold: at or above
 * it, the store URL opens with ACTION_VIEW and the dialog closes; below it, the submit button is
 * hidden and a text box and send button appear. Send passes the typed text to the listener, if one
 * is set, and closes the dialog.
 */
package com.zenvorix.rootsu

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RatingBar
import androidx.appcompat.app.AppCompatDialog

/**
 * Asks the user to rate the app. A rating at or above the threshold opens the store page; a lower
 * one asks for written feedback, which goes to the listener.
 */
class FeedbackDialog private constructor(context: Context, private val builder: Builder) :
    AppCompatDialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_feedback)
        // Each !! throws at once if dialog_feedback lacks that id.
        val ratingBar = findViewById<RatingBar>(R.id.ratingBar)!!
        val submitButton = findViewById<Button>(R.id.submitButton)!!
        val feedbackText = findViewById<EditText>(R.id.feedbackText)!!
        val sendButton = findViewById<Button>(R.id.sendButton)!!
        ratingBar.rating = builder.stars.toFloat()

        submitButton.setOnClickListener {
            // The float comparison includes the threshold. With a threshold of 4, a rating of 4.0
            // opens the store and 3.5 asks for feedback; with the default of 0, every rating opens
            // the store.
            if (ratingBar.rating >= builder.ratingThreshold) {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(builder.storeUrl)))
                dismiss()
            } else {
                submitButton.visibility = View.GONE
                feedbackText.visibility = View.VISIBLE
                sendButton.visibility = View.VISIBLE
            }
        }
        sendButton.setOnClickListener {
            // With no listener set, the text is dropped, but the dialog still closes.
            builder.feedbackListener?.onFeedback(feedbackText.text.toString())
            dismiss()
        }
    }

    class Builder(private val context: Context) {
        internal var ratingThreshold = 0f
        internal var stars = 0
        internal var storeUrl = ""
        internal var feedbackListener: FeedbackListener? = null

        fun setRatingThreshold(ratingThreshold: Float) = apply { this.ratingThreshold = ratingThreshold }

        fun setStars(stars: Int) = apply { this.stars = stars }

        fun setStoreUrl(storeUrl: String) = apply { this.storeUrl = storeUrl }

        fun setFeedbackListener(feedbackListener: FeedbackListener) =
            apply { this.feedbackListener = feedbackListener }

        /**
         * The dialog keeps this builder rather than copying its fields and reads them in onCreate,
         * which runs when the dialog is first shown. So setters called after build() but before
         * show() still take effect.
         */
        fun build() = FeedbackDialog(context, this)

        interface FeedbackListener {
            fun onFeedback(feedback: String?)
        }
    }
}

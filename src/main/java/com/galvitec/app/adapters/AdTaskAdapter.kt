/*
 * Shows a list of ad tasks, each rendering its content by type (HTML in a WebView, a URL in a
 * WebView, a tappable image, or a tappable link) and keeping its complete button disabled until
 * the user has engaged with it. Engagement means tapping an image or link, or letting a countdown
 * run out for WebView content. Each bind clears the row, stops its timer and destroys its WebView
 * before building new content. The adapter's maps, keyed by task id, hold the timers and WebViews
 * so that detach and cleanup can release them. Pressing the enabled button records the id, hides
 * the button and reports the task through the callback.
 */
package com.galvitec.app.adapters

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.galvitec.app.R
import com.galvitec.app.models.AdTask

class AdTaskAdapter(
    private val tasks: List<AdTask>,
    private val onCompleteClick: (AdTask) -> Unit,
    private val completedTaskIds: Set<Int>
) : RecyclerView.Adapter<AdTaskAdapter.AdTaskViewHolder>() {

    /**
     * A mutable copy of the incoming ids, so ids completed in this list are added without changing
     * the caller's set, and a later bind of the same task shows it as done.
     */
    private val completedTasks = completedTaskIds.toMutableSet()

    // Storage for handlers and timers to clean up properly
    private val handlers = mutableMapOf<Int, Handler>()
    /**
     * Written together in startTimer and removed together in stopTimer, so a task id has either
     * both a handler and a runnable or neither.
     */
    private val timers = mutableMapOf<Int, Runnable>()
    /**
     * Holds the live WebView for each iframe or video task; detach and cleanup destroy and remove
     * it, and a missing entry makes onViewAttachedToWindow rebind the row.
     */
    private val webViews = mutableMapOf<Int, WebView>()

    inner class AdTaskViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvTitle: TextView = itemView.findViewById(R.id.tvAdTitle)
        private val tvPoints: TextView = itemView.findViewById(R.id.tvAdPoints)
        private val tvDescription: TextView = itemView.findViewById(R.id.tvAdDescription)
        private val contentContainer: FrameLayout = itemView.findViewById(R.id.adContentContainer)
        private val btnComplete: TextView = itemView.findViewById(R.id.btnComplete)
        private val tvCompleted: TextView = itemView.findViewById(R.id.tvCompleted)
        private val tvTimer: TextView = itemView.findViewById(R.id.tvTimer)

        // Set first in bind, before any setup method runs, so the click listener created in
        // enableCompleteButton can read it with !!.
        var currentTask: AdTask? = null
        // True when the task id is in completedTasks, meaning the task was submitted; in that
        // state updateUI hides the button and shows the completed label.
        private var isCompleted: Boolean = false
        // True once the user has tapped this row's image or link since the last bind; it stops a
        // second tap from repeating the action.
        private var taskCompleted: Boolean = false

        fun bind(task: AdTask) {
            currentTask = task
            tvTitle.text = task.title
            tvPoints.text = "${task.points} CP"

            if (!task.description.isNullOrEmpty()) {
                tvDescription.text = task.description
                tvDescription.visibility = View.VISIBLE
            } else {
                tvDescription.visibility = View.GONE
            }

            isCompleted = completedTasks.contains(task.id)
            // The engagement flag is reset on every bind, so a recycled holder never keeps the tap
            // state of the task it showed before.
            taskCompleted = false
            updateUI()

            // Clear previous content and clean old WebViews
            contentContainer.removeAllViews()
            tvTimer.visibility = View.GONE

            // Stop any previous timers for this task
            stopTimer(task.id)

            // Destroy old WebView if exists
            webViews[task.id]?.let {
                // Loading is stopped before destroy, and the map entry is removed so the adapter
                // never hands back a destroyed view.
                it.stopLoading()
                it.destroy()
                webViews.remove(task.id)
            }

            // Setup based on type
            when (task.type) {
                "iframe" -> setupIframe(task)
                "link" -> setupLink(task)
                "image" -> setupImage(task)
                "video" -> setupVideo(task)
            }
        }

        // Loads task.content as a URL in a WebView 300 px tall and starts the countdown only once
        // the page finishes loading; the row must still be attached at that point.
        private fun setupVideo(task: AdTask) {
            val webView = WebView(itemView.context)
            webView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                300
            )

            @Suppress("SetJavaScriptEnabled")
            webView.settings.javaScriptEnabled = true
            // A page that finishes loading more than once calls startTimer again, and startTimer
            // stops the earlier countdown first.
            webView.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // Start timer only if task not completed and view still attached
                    if (!taskCompleted && !isCompleted && itemView.isAttachedToWindow) {
                        startTimer(task)
                    }
                }

                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                    if (itemView.isAttachedToWindow) {
                        Toast.makeText(itemView.context, "Failed to load video", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            webView.loadUrl(task.content)
            contentContainer.addView(webView)
            webViews[task.id] = webView
        }

        // Loads the image with Glide into a 200 px tall cropped view; a tap counts as engagement
        // and enables the button, with no timer.
        private fun setupImage(task: AdTask) {
            val imageView = ImageView(itemView.context)
            imageView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                200
            )
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP

            // ✅ Enable button on click
            imageView.setOnClickListener {
                if (!taskCompleted && !isCompleted) {
                    taskCompleted = true
                    enableCompleteButton()
                }
            }

            Glide.with(itemView.context)
                .load(task.content)
                .into(imageView)

            contentContainer.addView(imageView)
        }

        // Shows the URL as green text; the first tap enables the button and then tries to open the
        // link, while later taps do nothing until the row is rebound.
        private fun setupLink(task: AdTask) {
            val linkButton = TextView(itemView.context)
            linkButton.text = "🔗 Click here to open: ${task.content}"
            linkButton.setTextColor(0xFF4CAF50.toInt())
            linkButton.setPadding(16, 16, 16, 16)

            // ✅ Open link and enable button
            linkButton.setOnClickListener {
                if (!taskCompleted && !isCompleted) {
                    taskCompleted = true
                    enableCompleteButton()

                    // The button is already enabled at this point, so it stays enabled even when
                    // the link is empty or no app can open it.
                    try {
                        val url = task.content
                        if (url.isNotEmpty()) {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            itemView.context.startActivity(intent)
                        } else {
                            Toast.makeText(itemView.context, "Invalid link", Toast.LENGTH_SHORT).show()
                        }
                    } catch (_: Exception) {
                        Toast.makeText(itemView.context, "Cannot open link", Toast.LENGTH_SHORT).show()
                    }
                }
            }

            contentContainer.addView(linkButton)
        }

        // Wraps task.content, as HTML markup, in a zero-margin body with no base URL, then starts
        // the countdown right away without waiting for the page to load.
        private fun setupIframe(task: AdTask) {
            val webView = WebView(itemView.context)
            webView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                350
            )

            @Suppress("SetJavaScriptEnabled")
            webView.settings.javaScriptEnabled = true

            val html =
                "<html><body style='margin:0;padding:0'>${task.content}</body></html>"
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)

            contentContainer.addView(webView)
            webViews[task.id] = webView
            if (!isCompleted) startTimer(task)
        }

        @SuppressLint("SetTextI18n")
        private fun startTimer(task: AdTask) {
            // A zero or negative watch_time needs no countdown, so the button is enabled at once.
            if (task.watch_time <= 0) {
                enableCompleteButton()
                return
            }

            // A page that finishes again restarts the countdown rather than running a second one
            stopTimer(task.id)
            tvTimer.visibility = View.VISIBLE
            val handler = Handler(Looper.getMainLooper())
            var secondsLeft = task.watch_time

            // Trace for watch_time 3: the first run shows 3 and drops the count to 2; the next
            // runs, one second apart, show 2 and then 1; the fourth run sees 0, shows the watched
            // message and enables the button, about three seconds after starting.
            val runnable = object : Runnable {
                override fun run() {
                    // Stop if the timer view is no longer attached
                    if (!tvTimer.isAttachedToWindow) {
                        handler.removeCallbacks(this)
                        return
                    }

                    // Once the task is completed, neither branch runs, so the runnable stops
                    // posting itself and the countdown ends without changing the text.
                    if (secondsLeft > 0 && !isCompleted) {
                        tvTimer.text = "Watch $secondsLeft more seconds..."
                        secondsLeft--
                        handler.postDelayed(this, 1000)
                    } else if (secondsLeft == 0 && !isCompleted) {
                        tvTimer.text = "✓ Video watched!"
                        enableCompleteButton()
                        handler.removeCallbacks(this)
                    }
                }
            }

            handler.post(runnable)

            // Store for cleanup
            timers[task.id] = runnable
            handlers[task.id] = handler
        }

        // Only installs the submit listener; nothing here runs until the user presses the button,
        // and the isCompleted check inside makes a second press do nothing.
        private fun enableCompleteButton() {
            if (!isCompleted) {
                btnComplete.isEnabled = true
                btnComplete.alpha = 1f
                btnComplete.setOnClickListener {
                    if (!isCompleted) {
                        isCompleted = true
                        // The id is recorded before the callback runs, so a rebind caused by the
                        // callback already shows the task as done.
                        completedTasks.add(currentTask!!.id)
                        updateUI()
                        onCompleteClick(currentTask!!)
                        stopTimer(currentTask!!.id)
                    }
                }
            }
        }

        // The not-completed branch always leaves the button disabled at half opacity; only
        // enableCompleteButton turns it back on.
        private fun updateUI() {
            if (isCompleted) {
                btnComplete.visibility = View.GONE
                tvCompleted.visibility = View.VISIBLE
                tvTimer.visibility = View.GONE
                currentTask?.let { stopTimer(it.id) }
            } else {
                btnComplete.visibility = View.VISIBLE
                tvCompleted.visibility = View.GONE
                btnComplete.isEnabled = false
                btnComplete.alpha = 0.5f
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdTaskViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_ad_task, parent, false)
        return AdTaskViewHolder(view)
    }

    override fun onBindViewHolder(holder: AdTaskViewHolder, position: Int) {
        holder.bind(tasks[position])
    }

    override fun getItemCount() = tasks.size

    // A row reattached without a rebind gets back the WebView and timer that detaching took
    override fun onViewAttachedToWindow(holder: AdTaskViewHolder) {
        super.onViewAttachedToWindow(holder)
        holder.currentTask?.let { task ->
            if ((task.type == "iframe" || task.type == "video") && !webViews.containsKey(task.id)) holder.bind(task)
        }
    }

    override fun onViewDetachedFromWindow(holder: AdTaskViewHolder) {
        super.onViewDetachedFromWindow(holder)
        // Releasing the timer and WebView here keeps off-screen rows from counting down or holding
        // web content.
        holder.currentTask?.let { stopTimer(it.id) }
        holder.currentTask?.let { task ->
            webViews[task.id]?.let { webView ->
                webView.stopLoading()
                webView.destroy()
                webViews.remove(task.id)
            }
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        cleanup()
    }

    /**
     * Stops the timer of every task in the list, then clears both timer maps.
     */
    fun cleanup() {
        // Stop all timers
        tasks.forEach { task ->
            stopTimer(task.id)
        }
        handlers.clear()
        timers.clear()

        // Destroy all WebViews
        Handler(Looper.getMainLooper()).post {
            webViews.values.forEach { webView ->
                webView.stopLoading()
                webView.destroy()
            }
            webViews.clear()
        }
    }

    private fun stopTimer(taskId: Int) {
        // If no runnable is stored for the id, the elvis return exits the method and both maps
        // stay as they are.
        handlers[taskId]?.removeCallbacks(timers[taskId] ?: return)
        handlers.remove(taskId)
        timers.remove(taskId)
    }
}

/*
 * Drives a poll screen shown as HTML. handleResources queues the navbar and content templates, and
 * also a results request when the base URL carries #ShowResults; resourcesDownloaded then renders
 * the navbar and content. The poll JSON, taken from the Exam entry of mResources, is edited in
 * place by #SaveAnswer URLs and sent whole by #SubmitPoll. showResults merges per-answer
 * percentages into it before the content template is rendered again. resultsUrl serves as the flag
 * that chooses between showing the poll and showing results, and error flags in mResources last
 * for only one render.
 */
package com.ralnotor.troposphere.clinadpoll

import com.ralnotor.troposphere.cache.CacheRequest
import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.cache.WebCache
import com.ralnotor.troposphere.core.NavigationManager
import com.ralnotor.troposphere.core.controllers.ModController
import com.ralnotor.troposphere.utils.Config
import com.ralnotor.troposphere.utils.Environment
import com.ralnotor.troposphere.utils.NotificationCenter
import com.ralnotor.troposphere.utils.Utils
import com.ralnotor.troposphere.utils.annotations.TroposphereController
import com.ralnotor.troposphere.utils.setResponse
import com.ralnotor.troposphere.views.ClinadPollView

import org.jsonmap.JSONObject

@TroposphereController(mimeType = "application/x-clinad-poll+json")
class ClinadPollController(navManager: NavigationManager) :
        ModController<ClinadPollView, Mod>(navManager) {

    /**
     * Set in handleResources; because it is lateinit, reading it before that throws.
     */
    private lateinit var poll: JSONObject
    /**
     * This is non-null only in results mode: renderContent uses it to choose results over the
     * poll, and cancelDownloadingResources clears it.
     */
    private var resultsUrl: String? = null

    override fun createView() {
        view = inflate(R.layout.clinad_poll)
    }

    override fun handleResources() {
        poll = mResources.optJSONObject("Exam")

        // The string tags are the keys that getAsyncState reads later, so renaming one means
        // changing every read of it.
        addAsynchronousRequest(mod.navbarTemplateUrl, "navbar")
        addAsynchronousRequest(mod.contentTemplateUrl, "content")

        // We are showing results.
        resultsUrl = null
        // The #ShowResults marker in the base URL turns on results mode; resultsUrl is reset first
        // so that an earlier load's mode does not carry over.
        if (baseUrl.contains("#ShowResults")) {
            val params = Utils.json("subscriber_id", Utils.encode(userId()),
                    "slideshow_id", mResources.get("Id"))
            resultsUrl = renderTemplate(mod.resultsUrl, params)
            addAsynchronousRequest(resultsUrl!!, "results")
        }

        downloadAdditionalResources()
    }

    internal fun userId(): String? {
        // The subscriber id is used URL-encoded in results requests but raw in the submit body.
        return Environment.env.searchString(mod.subscriberIdEnvPath)
    }

    override fun resourcesDownloaded() {
        super.resourcesDownloaded()
        renderNavbar()
        renderContent()
    }

    private fun renderNavbar() {
        // The done button closes the modal through an action URL, and it is put into mResources
        // before rendering so the navbar template can use it.
        mResources["right_button"] = Utils.json("label", mod.lang.done, "url",
                "action://layoutmanager/cancel_modal")
        // The !! and the cast assume the navbar request produced a string value.
        val template = getAsyncState("navbar")!!.value() as String
        val s = renderTemplate(template, mResources)
        view?.navbar?.loadDataWithBaseUrl(mod.navbarTemplateUrl, s)
    }

    private fun renderContent() {

        // Without a results request the poll itself is shown; otherwise the results
        // are shown once a valid message code has been received.
        if (resultsUrl == null) { // showing poll
            val template = getAsyncState("content")!!.value() as String
            val s = renderTemplate(template, mResources)
            view?.htmlView?.loadDataWithBaseUrl(mod.contentTemplateUrl, s)
        } else {
            val results = getAsyncState("results")!!.value() as JSONObject
            // A missing code gives null here, and then nothing at all is rendered into the content
            // view.
            val messageCode = results.searchInt("Message.MessageCode", null)
            // Accepted codes are zero and above, plus -2. For example, 3 and -2 show results,
            // while -1 leaves the content view unrendered.
            if (messageCode != null && (messageCode >= 0 || messageCode == -2)) {
                // There is response and the user has already completed this poll.
                showResults(results, messageCode)
            }
        }
    }

    // Display the poll results. The answer results from the response are merged
    // into the corresponding answers of the original poll.
    @Synchronized
    private fun showResults(data: JSONObject, messageCode: Int) {
        var exam: JSONObject? = data.optJSONObject("Exam")
        if (exam != null) {
            // The poll has been completed, post the notification.
            NotificationCenter.postNotification("clinad_poll.completed")
        } else {
            // Otherwise look for the exam inside the slide show.
            exam = data.searchJSONObject("SlideShow.Exam")
                    ?: // Exam's response is bad and there is no slide, nothing to do.
                    return
        }

        // Merge results with the original poll.
        var i = 0
        val questions = poll.getJSONArray("Questions").toJSONList()
        for (question in questions) {
            // Retrieve question results.
            val answers = question.getJSONArray("Answers").toJSONList()
            var j = 0
            for (answer in answers) {
                // Retrieve the answer results and merge them with the original poll.
                val answerResults = exam.searchJSONObject(Utils.format("Questions[%d].Answers[%d]", i, j))
                answer["Percentage"] = answerResults["Percentage"]
                answer["AnswerResponses"] = answerResults["AnswerResponses"]
                j++
            }
            i++
        }

        // Mark poll as completed.
        val finished = messageCode == 0 || messageCode == -2
        poll["IsExamCompleted"] = finished

        // Render the poll with the results.
        val state = getAsyncState("content")
        val template = state!!.value() as String
        val s = renderTemplate(template, mResources)
        val htmlView = view?.htmlView
        if (htmlView != null) {
            // Unlike the other renders, this one uses the content response's location as the base
            // URL instead of the configured template URL.
            htmlView.loadDataWithBaseUrl(state.response.location, s)
        }
    }

    override fun processUrl(url: String) {
        // The markers are checked in order, so a URL containing both #SaveAnswer and #SubmitPoll
        // is treated as a save.
        if (url.contains("#SaveAnswer")) {
            updateState(url)
        } else if (url.contains("#SubmitPoll")) {
            submitPoll()
        } else {
            super.processUrl(url)
        }
    }

    // We are updating the provided poll.
    // Example: "action://ClinadPollController/#SaveAnswer?question_id=9651&answer_text=sdf&foo=sdf"
    private fun updateState(url: String) {
        val params = Utils.parseParameters(url)

        // If the question_id parameter is missing, or no question has an Id equal to it, the
        // method returns without changing anything.
        val id = params["question_id"]?.trim()?.toInt() ?: return
        val questions = poll.getJSONArray("Questions").toJSONList()
        val question = questions.find { it["Id"] == id } ?: return

        val answerType = question["Type"]

        // The question's Type decides which parameter is read; questions of any other type are
        // left unchanged.
        if (answerType == "Textbox") {
            question["AnswerText"] = getTextValue(params)
        } else if (answerType == "Multi Select") {
            // For example, answer_ids=3,7 selects answers 3 and 7 and deselects all the others; a
            // missing or empty list leaves the selections as they are.
            val ids = getMultiSelectValue(params)
            if (ids != null) {
                val answers = question.getJSONArray("Answers").toJSONList()
                for (answer in answers) {
                    answer["IsSelected"] = ids.contains(answer.get("Id"))
                }
            }
        } else if (answerType == "Single Select") {
            // For example, answer_id=12 selects answer 12 and clears every other answer of the
            // question.
            val answerId = getSingleSelectValue(params)
            if (answerId != null) {
                val answers = question.getJSONArray("Answers").toJSONList()
                for (answer in answers) {
                    answer["IsSelected"] = answer.get("Id") == answerId
                }
            }
        }
    }

    private fun getTextValue(params: HashMap<String, String>): String? {
        return params["answer_text"]
    }

    private fun getMultiSelectValue(params: HashMap<String, String>): List<Int>? {
        val answerValue = params["answer_ids"]
        if (answerValue.isNullOrEmpty()) return null
        // The parts are not trimmed, so each comma-separated part must be a bare integer.
        return answerValue.split(",").map { it.toInt() }
    }

    private fun getSingleSelectValue(params: HashMap<String, String>): Int? {
        val answerValue = params["answer_id"] ?: return null
        // An empty value counts as no selection, so the current selections are kept.
        if (answerValue.isEmpty()) return null
        return answerValue.trim().toInt()
    }

    @Synchronized
    private fun submitPoll() {
        val pubId = Config.getInt(getAddress("publication_id"))

        // The body carries the whole poll as edited by updateState, together with the resource Id
        // and the unencoded user id.
        val body = JSONObject(
                "Id", mResources.get("Id"),
                "PublicationId", pubId,
                "SubscriberId", userId(),
                "Exam", poll
        )

        view?.showIndicator()

        val request = CacheRequest(mod.submitUrl, object : WebCache.AsyncRequestAdapter() {
            override fun requestFinished(response: CacheResponse) {
                val data = response.jsonResources
                val messageCode = data.searchInt("Message.MessageCode")
                // This uses the same code rule as renderContent, so a successful submit re-renders
                // the content with the merged results.
                if (messageCode >= 0 || messageCode == -2) {
                    // We are successful. Show the results associated with the response.
                    showResults(data, messageCode)
                } else {
                    // There has been an error submitting the poll.
                    displayError()
                }
            }

            override fun requestFailed(response: CacheResponse) {
                displayError()
            }
        }, body.getBytes(), "application/json; charset=utf-8")
        request.setTag(TAG)
        request.execute()
    }

    private fun displayError() {
        // Only one of the two flags is set: poll_no_internet when there is no connectivity,
        // otherwise poll_error.
        if (!Utils.isInternetAvailable()) {
            mResources["poll_no_internet"] = true
        } else {
            mResources["poll_error"] = true
        }

        val template = getAsyncState("content")?.value() as String?
        val s = renderTemplate(template, mResources)
        view?.htmlView?.loadDataWithBaseUrl(mod.contentTemplateUrl, s)

        // The flags are removed right after rendering, so they affect only this render and not
        // later ones.
        mResources.remove("poll_error")
        mResources.remove("poll_no_internet")
    }

    override fun handleAction(action: String, params: JSONObject, sessionTag: Any?,
                              listener: NavigationManager.ActionRequestListener?) {

        // Only get_poll is handled; any other action answers the listener with NOT_FOUND.
        when (action) {
            "get_poll" -> getPoll(this, params, sessionTag,
                    listener)
            else -> setResponse(listener, CacheResponse.NOT_FOUND)
        }
    }

    @Synchronized
    override fun cancelDownloadingResources() {
        super.cancelDownloadingResources()
        // Tearing down the view also clears resultsUrl, so the next load starts in poll mode
        // unless #ShowResults is present again.
        if (view != null) {
            destroyView(view!!)
            view = null
            resultsUrl = null
        }
    }
}

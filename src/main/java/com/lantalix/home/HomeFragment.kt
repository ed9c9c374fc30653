/*
 * Shows a home screen as an expandable list with two fixed sections: the upcoming journey that
 * ends soonest, read from the local journey provider, and a paged feed of posts loaded from the
 * network. onCreateView builds two RecyclerView-style adapters and wraps them in DiscoverAdapter,
 * which sends group 0 to the upcoming adapter and group 1 to the posts adapter and uses their view
 * holders as list rows. The upcoming section reloads through an async provider query on refresh
 * and when a content observer reports a journey change while the fragment is resumed. A change
 * that arrives while the fragment is not resumed only sets a flag, and onStart turns that flag
 * into a refresh. Feed pages chain through the server cursor that each page returns, and every
 * time the view is created the fragment starts a sync and journey pull and push requests.
 */
package com.lantalix.home

import android.accounts.Account
import android.content.AsyncQueryHandler
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.database.Cursor
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView

import com.lantalix.R
import com.lantalix.graph.Request
import com.lantalix.graph.Response
import com.lantalix.journey.JourneyActivity
import com.lantalix.journey.JourneyItineraryDialog
import com.lantalix.model.Comment
import com.lantalix.model.LantalixDataResult
import com.lantalix.model.Journey
import com.lantalix.model.JourneyDay
import com.lantalix.model.Post
import com.lantalix.model.PostsBundle
import com.lantalix.model.User
import com.lantalix.myjourneys.MyJourneyViewHolder
import com.lantalix.myjourneys.MyJourneysActivity
import com.lantalix.provider.JourneyContract
import com.lantalix.sync.SyncHelper
import com.lantalix.ui.BaseFragment
import com.lantalix.ui.widget.EnhancedRecyclerAdapter
import com.lantalix.ui.widget.FeedAdapter
import com.lantalix.ui.widget.HeaderViewHolder
import com.lantalix.ui.widget.SocialStatusView
import com.lantalix.util.AccountUtils
import com.lantalix.util.AnalyticsHelper
import com.lantalix.util.ContextUtils
import com.lantalix.util.DateTimeUtils
import com.lantalix.util.ImageLoader

import java.util.Calendar
import java.util.Date

class HomeFragment : BaseFragment() {
    private var mAccount: Account? = null
    private var mCurrentUser: User? = null
    private lateinit var mScreenSize: Point
    private var mImageHeight: Int = 0
    private lateinit var mUpcomingAdapter: UpcomingAdapter
    private lateinit var mPostsAdapter: PostsAdapter
    private var mAdapter: DiscoverAdapter? = null
    private lateinit var mExpandableListView: ExpandableListView
    /**
     * Holds the journey that ends soonest among those not yet ended, or null. The upcoming adapter
     * shows it as a one-item list, or as an empty list when it is null.
     */
    private var mRecentPlan: Journey? = null
    private var mJourneyObserver: ContentObserver? = null
    /**
     * Set by the journey observer when a change arrives while the fragment is not resumed. onStart
     * reads it and clears it.
     */
    private var mHasNewerData: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val activity = activity
        mScreenSize = ContextUtils.getDisplaySize(inflater.context)
        // Rows use a 4:3 image area based on screen width. For example, a 1080 px wide screen
        // gives 1080 * 3 / 4 = 810 px.
        mImageHeight = mScreenSize.x * 3 / 4

        mCurrentUser = AccountUtils.getCurrentUser(activity)
        val arguments = arguments
        if (arguments != null) {
            // Stays null when the fragment has no arguments. The value is passed as-is to
            // requestSync in forceSync.
            mAccount = arguments.getParcelable("account")
        }
        val rootView = inflater.inflate(R.layout.fragment_discover, container, false)
        mExpandableListView = rootView.findViewById(R.id.listview)

        // The cast is needed because the itinerary dialog is shown through the activity's
        // supportFragmentManager.
        mUpcomingAdapter = UpcomingAdapter(activity as AppCompatActivity)
        // Supplies the row the upcoming adapter uses for its empty-view type. This row is a prompt
        // with an add-plan button.
        mUpcomingAdapter.setEmptyViewCallback(object : EnhancedRecyclerAdapter.EmptyViewCallbacks {
            public override fun onCreateEmptyViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
                val inflater = LayoutInflater.from(parent.context)
                val itemView = inflater.inflate(R.layout.list_item_no_plans, parent, false)
                return NoUpcomingViewHolder(itemView)
            }

            // Nothing to bind here, because the row is static and its button listener is set when
            // the holder is created.
            public override fun onBindEmptyViewHolder(holder: RecyclerView.ViewHolder) {

            }
        })

        mPostsAdapter = PostsAdapter(mCurrentUser, mImageHeight)
        mPostsAdapter.setOnLoadMoreListener(object : EnhancedRecyclerAdapter.OnLoadMoreListener {
            public override fun onLoadMore(bundle: Bundle?) {
                // The bundle carries the "cursor" that queryPosts stored from the previous page. A
                // null bundle gives a null cursor, which is passed to queryFeed unchanged.
                val cursor = bundle?.getString("cursor")
                queryPosts(cursor)
            }
        })
        // Feed data arrives only through the load-more listener, because queryPosts has no other
        // caller. The adapter therefore starts out flagged as having more data, even though it
        // holds no posts yet.
        mPostsAdapter.setHasMoreData(true)

        mAdapter = DiscoverAdapter(mUpcomingAdapter, mPostsAdapter)
        mExpandableListView.setAdapter(mAdapter)
        // Both sections are expanded once here. The group click listener below keeps them from
        // ever collapsing.
        mExpandableListView.expandGroup(0)
        mExpandableListView.expandGroup(1)
        // Group headers are fixed; clicking them must not collapse the sections
        mExpandableListView.setOnGroupClickListener(object : ExpandableListView.OnGroupClickListener {
            override fun onGroupClick(
                parent: ExpandableListView?,
                v: View?,
                groupPosition: Int,
                id: Long
            ): Boolean {
                return true
            }
        })


        // The sync is requested before the local query. Rows that the sync writes later reach the
        // screen through the journey observer registered in onAttach.
        forceSync()
        requestRecentPlan()

        return rootView
    }

    /**
     * AsyncQueryHandler runs the query off the main thread and calls onQueryComplete back on the
     * thread that created the handler. The method does nothing if the fragment has no context.
     */
    private fun requestRecentPlan() {
        val context = context
        if (context != null) {
            val contentResolver = context.contentResolver
            val handler = object : AsyncQueryHandler(contentResolver) {
                // Runs on the thread that created the handler. The fragment may be detached by
                // then, so the null activity check skips all UI updates and only closes the cursor.
                override fun onQueryComplete(token: Int, cookie: Any?, cursor: Cursor?) {
                    super.onQueryComplete(token, cookie, cursor)
                    val activity = activity
                    if (activity != null) {
                        val now = Date()
                        var recentPlan: Journey? = null
                        if (cursor != null) {
                            try {
                                // Only the first row is parsed, and the ascending sort makes it
                                // the journey ending soonest. An empty cursor leaves recentPlan
                                // null.
                                if (cursor.moveToFirst()) {
                                    recentPlan = MyJourneyViewHolder.parseJourney(activity, cursor, now)
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            } finally {
                                cursor.close()
                            }
                        }
                        mRecentPlan = recentPlan
                        // Passing false for more data and a null bundle means the upcoming section
                        // never shows a load-more row.
                        mUpcomingAdapter.updateData(if (mRecentPlan == null) arrayOf() else arrayOf(mRecentPlan!!), false, null)
                        // The expandable list reads child counts through DiscoverAdapter, so that
                        // adapter is the one that must be notified, not the inner one.
                        mAdapter!!.notifyDataSetChanged()
                        // Ends the refresh indicator, whether a pull-to-refresh or onStart turned
                        // it on.
                        mSwipeLayout.isRefreshing = false
                    } else cursor?.close()
                }
            }
            // Selects journeys whose ending time is at or after now, as formatted by
            // sDateTimeFormat, sorted by ending time. The token and cookie are not read in
            // onQueryComplete.
            handler.startQuery(-1, null, JourneyContract.Journeys.CONTENT_URI,
                null, "journey_ending_time>=?",
                arrayOf(DateTimeUtils.sDateTimeFormat.format(Date())), "journey_ending_time ASC")
        }
    }

    /**
     * Refresh reloads only the upcoming section. The posts feed is not queried again.
     */
    override fun onRefresh() {
        requestRecentPlan()
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The observer is created only when none exists. onDetach nulls it, so every attach
        // registers exactly one new observer.
        if (mJourneyObserver == null) {
            // Handler() binds to the looper of the calling thread, so onChange runs on the thread
            // that attached the fragment.
            mJourneyObserver = object : ContentObserver(Handler()) {
                override fun onChange(selfChange: Boolean) {
                    // Routes the older single-argument callback into the two-argument version, so
                    // both paths share one rule.
                    onChange(selfChange, null)
                }

                override fun onChange(selfChange: Boolean, uri: Uri?) {
                    // While not resumed, the change is only recorded. onStart performs the delayed
                    // reload.
                    if (!isResumed) {
                        mHasNewerData = true
                        return
                    }
                    requestRecentPlan()
                }
            }
            // notifyForDescendants is true, so a change to any URI under the journeys URI also
            // triggers this observer.
            context!!.contentResolver
                .registerContentObserver(JourneyContract.Journeys.CONTENT_URI, true, mJourneyObserver!!)
        }
    }

    override fun onStart() {
        super.onStart()
        // Consumes the flag once, turns on the refresh indicator, and reloads. onQueryComplete
        // turns the indicator off again.
        if (mHasNewerData) {
            mHasNewerData = false
            mSwipeLayout.isRefreshing = true
            onRefresh()
        }
    }

    override fun onDetach() {
        super.onDetach()
        if (mJourneyObserver != null) {
            val context = context
            if (context != null) {
                val contentResolver = context.contentResolver
                if (contentResolver != null) {
                    contentResolver.unregisterContentObserver(mJourneyObserver!!)
                }
            }
            // Cleared so that the next onAttach builds and registers a new observer.
            mJourneyObserver = null
        }
    }

    /**
     * Fetches one feed page after the given cursor, or the first page when the cursor is null. The
     * method appends the results and stores the returned cursor in the bundle that onLoadMore
     * receives next time.
     */
    private fun queryPosts(cursor: String?) {
        val activity = activity
        val session = Request.getSession(activity)
        Request.queryFeed(session, cursor, object : Request.LantalixCallback<PostsBundle> {
            override fun onCompleted(postsBundle: PostsBundle, response: Response) {
                val loadMoreBundle = Bundle()
                loadMoreBundle.putString("cursor", postsBundle.cursor)
                // postsBundle.more tells the adapter whether to keep asking for another page.
                mPostsAdapter.addData(postsBundle.results, postsBundle.more, loadMoreBundle)
                mAdapter!!.notifyDataSetChanged()
            }

            override fun onError(error: LantalixDataResult) {
            }
        })
    }

    private inner class NoUpcomingViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        private val mButtonAddPlan: AppCompatButton

        init {
            mButtonAddPlan = itemView.findViewById(R.id.button_add_plan)
            mButtonAddPlan.setOnClickListener(this)
        }

        /**
         * Opens the create dialog from ContextUtils and records an analytics click event.
         */
        override fun onClick(v: View) {
            val context = v.context
            ContextUtils.alertCreateDialog(context)
            AnalyticsHelper.send("journey", "click", "create from events")
        }
    }

    /**
     * Sets the manual and expedited extras so the sync framework runs the sync now instead of
     * waiting for its normal schedule. It then also asks SyncHelper to pull and push journey data.
     */
    private fun forceSync() {
        val args = Bundle()
        args.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true)
        args.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true)
        ContentResolver.requestSync(mAccount, "com.lantalix.sync.provider", args)
        SyncHelper.requestPullJourneysData(activity)
        SyncHelper.requestPushJourneysData(activity)
    }

    /**
     * Binds journeys into MyJourneyViewHolder rows. A row tap opens JourneyActivity. The itinerary
     * button opens a day list, and tapping a day opens JourneyActivity at that day.
     */
    private class UpcomingAdapter constructor(private val mActivity: AppCompatActivity) : EnhancedRecyclerAdapter<Journey>() {
        private val mOnClickItineraryListener: View.OnClickListener
        private val mPlanClickListener: View.OnClickListener

        init {
            mOnClickItineraryListener = object : View.OnClickListener {
                override fun onClick(view: View) {
                    // One listener is shared by every row. It finds the journey through the tag
                    // that onBindDataViewHolder sets on the button.
                    val journey = view.tag as Journey
                    JourneyItineraryDialog.newInstanceWithJourneyId(journey.title, journey.id, object : JourneyItineraryDialog.JourneyItineraryDialogListener {
                        override fun onDayClick(journey: Journey, day: JourneyDay) {
                            launchJourneyActivity(journey.id, day.id)
                        }
                    }).show(mActivity.supportFragmentManager, JourneyItineraryDialog::class.java.simpleName)

                    AnalyticsHelper.send("journey", "click", "itinerary")
                }
            }
            mPlanClickListener = object : View.OnClickListener {
                override fun onClick(view: View) {
                    val journey = view.tag as Journey
                    launchJourneyActivity(journey.id, null)
                }
            }
        }

        private fun launchJourneyActivity(id: String, dayId: String?) {
            val intent = Intent()
            intent.setClass(mActivity, JourneyActivity::class.java)
            intent.putExtra("extra_journey_id", id)
            // The day extra is added only for a non-empty day id. A null dayId opens the journey
            // without a specific day.
            if (!TextUtils.isEmpty(dayId)) {
                intent.putExtra("extra_day_id", dayId)
            }
            mActivity.startActivity(intent)
        }

        public override fun onCreateDataViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.list_item_plan, parent, false)
            return MyJourneyViewHolder(view)
        }

        public override fun onBindDataViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val myJourneyViewHolder = holder as MyJourneyViewHolder

            val journey = getData(position)
            myJourneyViewHolder.mTextViewTitle.text = journey.title
            myJourneyViewHolder.mTextViewDays.text =
                    String.format(holder.itemView.context.getString(R.string.journey_day_count), journey.num_days)
            myJourneyViewHolder.textViewStartTime.text = journey.departureTimeString
            myJourneyViewHolder.mButtonItinerary.tag = journey
            myJourneyViewHolder.mButtonItinerary.setOnClickListener(mOnClickItineraryListener)
            // A new listener is created on every bind and captures this position's journey. This
            // replaces any listener left by a recycled row.
            myJourneyViewHolder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    launchJourneyActivity(journey.id, null)
                }
            })
        }

    }

    /**
     * Presents the two RecyclerView-style adapters as the two groups of an ExpandableListView.
     * Each child row is created and bound through the adapter's own onCreateViewHolder and
     * onBindViewHolder.
     */
    private class DiscoverAdapter constructor(upcomingAdapter: UpcomingAdapter, postsAdapter: PostsAdapter) : BaseExpandableListAdapter() {

        private val mUpcomingAdapter: UpcomingAdapter
        private val mPostsAdapter: PostsAdapter

        init {
            mUpcomingAdapter = upcomingAdapter
            mPostsAdapter = postsAdapter
        }

        public override fun getGroupCount(): Int {
            return 2
        }

        public override fun getChildrenCount(groupPosition: Int): Int {
            return if (groupPosition == 0) {
                // Uses whatever itemCount the inner adapter reports, which can include its extra
                // rows such as an empty-view row.
                mUpcomingAdapter.itemCount
            } else {
                mPostsAdapter.itemCount
            }
        }

        /**
         * Rows are built from their positions, so no group or child objects are exposed.
         */
        public override fun getGroup(groupPosition: Int): Any? {
            return null
        }

        public override fun getChild(groupPosition: Int, childPosition: Int): Any? {
            return null
        }

        public override fun getGroupId(groupPosition: Int): Long {
            return groupPosition.toLong()
        }

        /**
         * Ids are plain positions. Because hasStableIds is false, the list does not rely on them
         * staying fixed when the data changes.
         */
        public override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            return childPosition.toLong()
        }

        public override fun hasStableIds(): Boolean {
            return false
        }

        /**
         * Group 0 uses the layout with a "more" button and group 1 the plain one; the inflate
         * branch keys on groupPosition, so each group has its own header type and a recycled
         * header always has its own layout.
         */
        public override fun getGroupType(groupPosition: Int): Int {
            return groupPosition
        }

        public override fun getGroupTypeCount(): Int {
            return 2
        }

        public override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            if (convertView == null) {
                val inflater = LayoutInflater.from(parent.context)
                if (groupPosition == 0) {
                    convertView = inflater.inflate(R.layout.list_item_section_more, parent, false)
                    val holder = HeaderViewHolder(convertView as View)
                    convertView.tag = holder
                } else {
                    convertView = inflater.inflate(R.layout.list_item_section, parent, false)
                    val holder = HeaderViewHolder(convertView as View)
                    convertView.tag = holder
                }
            }
            // A recycled header is of the same group type, so its tag already holds a
            // HeaderViewHolder built for that layout.
            val holder = convertView.tag as HeaderViewHolder
            if (groupPosition == 0) {
                holder.mButtonMore.visibility = View.VISIBLE
                // The listener is set again on every bind. The more button leads to the full
                // MyJourneysActivity list.
                holder.mButtonMore.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val intent = Intent()
                        intent.setClass(v.context, MyJourneysActivity::class.java)
                        v.context.startActivity(intent)
                    }
                })
                holder.mTextViewTitle.text = parent.context.getString(R.string.title_upcoming)
            } else {
                holder.mTextViewTitle.text = parent.context.getString(R.string.title_featured)
            }
            return convertView
        }

        public override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
            return false
        }

        /**
         * Creates a holder only when there is no view to recycle and stores it in the view's tag.
         * Every call then binds the holder again for this position.
         */
        public override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?,
                                         parent: ViewGroup): View {
            var convertView = convertView
            if (convertView == null) {
                if (groupPosition == 0) {
                    // The holder is created with the inner adapter's own view type for this child,
                    // so the row matches what onBindViewHolder expects.
                    val viewHolder = mUpcomingAdapter.onCreateViewHolder(parent, mUpcomingAdapter.getItemViewType(childPosition))
                    convertView = viewHolder.itemView
                    convertView!!.tag = viewHolder
                } else {
                    val viewHolder = mPostsAdapter.onCreateViewHolder(parent, mPostsAdapter.getItemViewType(childPosition))
                    convertView = viewHolder.itemView
                    convertView!!.tag = viewHolder
                }
            }
            val holder = convertView.tag as RecyclerView.ViewHolder
            if (groupPosition == 0) {
                mUpcomingAdapter.onBindViewHolder(holder, childPosition)
            } else {
                mPostsAdapter.onBindViewHolder(holder, childPosition)
            }
            return convertView
        }

        /**
         * Maps each adapter's view types to child types for the list, so views are recycled only
         * between rows of the same kind. Load-more rows in either group map to 0. Upcoming empty
         * and data rows map to 1 and 2, and post empty and data rows map to 3 and 4. For example,
         * a post data row is type 4 and is never handed a view from an upcoming journey row, which
         * is type 2.
         */
        public override fun getChildType(groupPosition: Int, childPosition: Int): Int {
            return if (groupPosition == 0) {
                val itemViewType = mUpcomingAdapter.getItemViewType(childPosition)
                if (itemViewType == EnhancedRecyclerAdapter.VIEW_TYPE_MORE) {
                    0
                } else if (itemViewType == EnhancedRecyclerAdapter.VIEW_TYPE_EMPTY_VIEW) {
                    1
                } else 2
            } else {
                val itemViewType = mPostsAdapter.getItemViewType(childPosition)
                if (itemViewType == EnhancedRecyclerAdapter.VIEW_TYPE_MORE) {
                    0
                } else if (itemViewType == EnhancedRecyclerAdapter.VIEW_TYPE_EMPTY_VIEW) {
                    3
                } else 4
            }
        }

        public override fun getChildTypeCount(): Int {
            return 6
        }
    }

    /**
     * Binds posts into FeedAdapter.JourneyViewHolder rows whose image area uses the height passed
     * in from the fragment.
     */
    private class PostsAdapter constructor(private val mCurrentUser: User?, private val mImageHeight: Int) : EnhancedRecyclerAdapter<Post>() {

        public override fun onCreateDataViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val v = inflater.inflate(R.layout.list_item_journey, parent, false)
            return FeedAdapter.JourneyViewHolder(v, mImageHeight)
        }

        public override fun onBindDataViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val p = getData(position)
            val postViewHolder = holder as FeedAdapter.JourneyViewHolder
            val context = postViewHolder.cardView!!.context

            postViewHolder.mPost = p
            // This screen always hides the ongoing marker.
            postViewHolder.ongoing!!.visibility = View.GONE

            // Profile
            postViewHolder.mProfilePicture.setUser(p.owner)
            postViewHolder.mUserNameTextView.text = p.owner.name
            val cal = Calendar.getInstance()
            // Treats created_timestamp as epoch milliseconds.
            cal.timeInMillis = p.created_timestamp.toLong()
            // Date
            var secondaryText = p.secondary_text
            if (TextUtils.isEmpty(secondaryText)) {
                val secondary1 = if (p.permission == Journey.PERMISSION_PUBLIC)
                    context.getString(R.string.title_journey_public)
                else
                    context.getString(R.string.title_journey_private)
                val secondary2 = DateTimeUtils.getFormattedTimeString(context, cal.time)
                secondaryText = String.format("%s - %s", secondary1, secondary2)
            }
            postViewHolder.mTimeTextView.text = secondaryText

            // Journey title and day count come from the attached journey when one is present.
            if (p.attachment != null) {
                val journey = p.attachment
                postViewHolder.title.text = journey.title
                postViewHolder.days.text = String.format(context.getString(R.string.journey_day_count), journey.num_days)
            }

            // Only the first preview is shown; with no previews the image view is cleared of what a
            // recycled row loaded.
            ImageLoader.load(p.previews?.firstOrNull(), postViewHolder.highlights, true)

            // Social
            val id = if (p.type == Post.TYPE_JOURNEY) p.attachment.id else p.id
            postViewHolder.socialStatusView.setSource(id, p.owner.id == mCurrentUser?.id)
            postViewHolder.socialStatusView.setLiked(p.is_like)
            postViewHolder.socialStatusView.setLikeCount(p.num_likes)
            postViewHolder.socialStatusView.setCommentCount(p.num_comments)
            postViewHolder.socialStatusView.setLastComment(p.last_comment)
            // Changes are written back into the Post object, so rebinding a recycled row shows the
            // updated counts without fetching the feed again.
            postViewHolder.socialStatusView.setOnSocialViewEventListener(object : SocialStatusView.OnSocialViewEventListener {
                override fun onLastCommentChanged(postid: String, numComments: Int, lastComment: Comment?) {
                    p.num_comments = numComments
                    p.last_comment = lastComment
                }

                override fun onLikeChanged(postid: String, isLiked: Boolean, numLikes: Int) {
                    p.num_likes = numLikes
                    p.is_like = isLiked
                }

                override fun onShareClicked(postid: String) {
                    // Sharing acts only on journey posts. Taps on other post types do nothing.
                    if (p.type == Post.TYPE_JOURNEY) {
                        ContextUtils.startShareJourney(postViewHolder.socialStatusView!!.context, p.attachment)
                    }
                }

                override fun onGAEventTriggered(gaLabel: String, action: String) {
                    // Journey and plan posts send the same analytics event. Other post types send
                    // nothing.
                    if (p.type == Post.TYPE_JOURNEY) {
                        AnalyticsHelper.send("journey", "click", gaLabel)
                    } else if (p.type == Post.TYPE_PLAN) {
                        AnalyticsHelper.send("journey", "click", gaLabel)
                    }
                }
            })
        }
    }
}

/*
 * Lets the user pick Facebook friends and post an invitation message on each selected friend's
 * wall in one Graph API batch request. onCreate restores a stored access token, or starts
 * authorization, and then fetches the friend list. The friend-list callbacks report back only
 * through resultHandler messages, which handleMessage turns into a toast or a new list adapter.
 * Row checkboxes and the select-all box set flags on the shared FbFriend objects in allFriends;
 * onClickedInvite reads those flags to build the batch for BatchFbWallPost. The names of friends
 * whose posts returned 200 reach asyncTaskCompleted, which hands them to SubmitFriendInvitesTask
 * and closes the activity when that task reports no error.
 */
package net.welnebex.android.ui.invite;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.markupartist.android.widget.ActionBar;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kankan.wheel.R;

import net.welnebex.android.service.SubmitFriendInvitesTask;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.service.WelneBexAsyncTask.IWelneBexAsyncTaskListener;
import net.welnebex.android.ui.ListViewBaseAdapter;
import net.welnebex.android.ui.WelneBexActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteFacebookFriends extends WelneBexActivity implements Handler.Callback, WelneBexAsyncTask.IWelneBexAsyncTaskListener<List<String>> {

    /**
     * Message codes posted to resultHandler. FB_ERROR shows a toast; any other code is treated as
     * a successful friend-list load carrying the list in obj.
     */
    private static final int FB_ERROR = 2;
    private static final int FB_NO_ERROR = 3;
    /**
     * Compared with the version saved next to the token, so that tokens saved under a different
     * scheme force a fresh login.
     */
    private static final int FB_ACCESS_TOKEN_VERSION = 2; //stored tokens with another version are discarded

    private static final String TAG = "Invite FB Friends";

    private FriendsListViewAdapter adapter;
    private EditText fbMessage;
    private CheckBox chkAllFriends;
    private ListView friendList;
    private ViewGroup pnlFriendsList;
    private ViewGroup pnlFbMessage;

    /**
     * Holds the session: its token and expiry are restored from preferences in onCreate and read
     * again by BatchFbWallPost.
     */
    Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
    String FILENAME = "AndroidSSO_data";
    private SharedPreferences mPrefs;
    private AsyncFacebookRunner asyncFb;
    /**
     * Created in a field initializer, so it is bound to the thread that constructs the activity,
     * and handleMessage runs there.
     */
    private Handler resultHandler = new Handler(this);
    /**
     * Replaced by a new list on each friend-list response. The same instances back the adapter
     * rows, so their selected flags are what onClickedInvite reads.
     */
    List<FbFriend> allFriends = new ArrayList<FbFriend>();

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_facebook_friends);

        fbMessage = (EditText) findViewById(R.id.fbMessage);
        friendList = (ListView) findViewById(R.id.lstFriends);
        chkAllFriends = (CheckBox) findViewById(R.id.chkAllFriends);
        pnlFriendsList = (ViewGroup) findViewById(R.id.pnlFriendsList);
        pnlFbMessage = (ViewGroup) findViewById(R.id.pnlFbMessage);

        // Before the friend list arrives, adapter is null and toggling select-all only changes the
        // checkbox itself.
        chkAllFriends.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (adapter != null)
                    adapter.changeCheckedOfAll(isChecked);
            }
        });

        ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
        actionBar.setTitle("Invite Friends");

        setHomeAction(actionBar);

        //Get existing access_token if any
        mPrefs = getPreferences(MODE_PRIVATE);
        // The defaults (null, 0, 0) make a first run fall through to authorization.
        String access_token = mPrefs.getString("access_token", null);
        long expires = mPrefs.getLong("access_expires", 0);
        int version = mPrefs.getInt("access_token_version", 0);

        // A missing version reads as 0, which differs from 2, so a token saved without a version
        // is discarded along with its expiry.
        if (version != FB_ACCESS_TOKEN_VERSION) {
            access_token = null;
            expires = 0;
        }

        if (access_token != null) {
            facebook.setAccessToken(access_token);
        }

        // An expiry of 0 is not passed on, so the session object's own default stays in place.
        if (expires != 0) {
            facebook.setAccessExpires(expires);
        }

        //Authorise from facebook if previous access_token is no longer valid
        if (!facebook.isSessionValid())
            facebook.authorize(this, new String[]{"publish_stream"}, new Facebook.DialogListener() {
                // Runs after login succeeds, including the case where the result arrives through
                // onActivityResult.
                @Override
                public void onComplete(Bundle values) {
                    //save access_token for future runs
                    SharedPreferences.Editor editor = mPrefs.edit();
                    // The current version is stored with the token, so the next onCreate accepts
                    // it instead of asking for login again.
                    editor.putString("access_token", facebook.getAccessToken());
                    editor.putInt("access_token_version", FB_ACCESS_TOKEN_VERSION);
                    editor.putLong("access_expires", facebook.getAccessExpires());
                    editor.commit();

                    startGettingFriendList();
                }

                @Override
                public void onFacebookError(FacebookError error) {
                    // Only a toast results; no friend list is requested.
                    resultHandler.sendMessage(resultHandler.obtainMessage(FB_ERROR));
                }

                @Override
                public void onError(DialogError e) {
                    resultHandler.sendMessage(resultHandler.obtainMessage(FB_ERROR));
                }

                // Cancelling leaves the screen without a list, and select-all does nothing because
                // adapter stays null.
                @Override
                public void onCancel() {
                }
            });
        else
            startGettingFriendList();
    }

    public void startGettingFriendList() {
        // The request runs in the background. Each failure callback below posts FB_ERROR, so the
        // progress indicator is always hidden by handleMessage.
        asyncFb = new AsyncFacebookRunner(facebook);
        asyncFb.request("me/friends", new AsyncFacebookRunner.RequestListener() {
            @Override
            public void onMalformedURLException(MalformedURLException e, Object state) {
                Message msg = resultHandler.obtainMessage(FB_ERROR);
                resultHandler.sendMessage(msg);
                Log.w(TAG, e.getMessage());
            }

            @Override
            public void onIOException(IOException e, Object state) {
                Message msg = resultHandler.obtainMessage(FB_ERROR);
                resultHandler.sendMessage(msg);
                Log.w(TAG, e.getMessage());
            }

            @Override
            public void onFileNotFoundException(FileNotFoundException e, Object state) {
                Message msg = resultHandler.obtainMessage(FB_ERROR);
                resultHandler.sendMessage(msg);
                Log.w(TAG, e.getMessage());
            }

            @Override
            public void onFacebookError(FacebookError e, Object state) {
                Message msg = resultHandler.obtainMessage(FB_ERROR);
                resultHandler.sendMessage(msg);
                Log.w(TAG, e.getMessage());
            }

            @Override
            public void onComplete(String response, Object state) {
                // A new list, so a retry never mixes entries from an earlier response.
                allFriends = new ArrayList<FbFriend>();

                try {
                    JSONObject dic = new JSONObject(response);
                    JSONArray jsonFriends = dic.getJSONArray("data");
                    int len = jsonFriends.length();

                    for (int i = 0; i < len; i++) {
                        JSONObject jsonFriend = (JSONObject) jsonFriends.get(i);
                        long id = jsonFriend.getLong("id");
                        String name = jsonFriend.getString("name");
                        // The picture address is derived from the numeric id alone, with no extra
                        // Graph call per friend.
                        String picture = String.format("http://graph.facebook.com/%d/picture?type=small", id);
                        FbFriend friend = new FbFriend(id, name, picture);
                        allFriends.add(friend);
                    }

                    // Passes allFriends itself, not a copy, so the rows and the invite step see
                    // the same selection flags.
                    Message msg = resultHandler.obtainMessage(FB_NO_ERROR, allFriends);
                    resultHandler.sendMessage(msg);

                } catch (JSONException e) {
                    // Any missing field or malformed entry rejects the whole response: no adapter
                    // is set and only the error toast is shown.
                    Message msg = resultHandler.obtainMessage(FB_ERROR);
                    resultHandler.sendMessage(msg);
                    Log.w(TAG, e.getMessage());
                    e.printStackTrace();
                }
            }
        });

        // Shown after the request is queued; handleMessage hides it on both success and error.
        showTaskRunningProgress(true, "Getting friend list form facebook");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the login activity's result to the SDK so the DialogListener given to authorize
        // gets its callback.
        facebook.authorizeCallback(requestCode, resultCode, data);
    }

    @Override
    public boolean handleMessage(Message msg) {
        showTaskRunningProgress(false, "");
        if (msg.what == FB_ERROR) {
            Toast.makeText(this, "Some error occured while calling Facebook API.", Toast.LENGTH_SHORT).show();
        } else {
            // The cast holds because only the friend-list success path sends a non-error message,
            // and it always carries a List of FbFriend.
            List<FbFriend> friends = (List<FbFriend>) msg.obj;
            setListViewAdapter(friends);
        }

        return true;
    }

    public void onClickedInvite(View view) {
        // Each selected friend becomes one batch entry that POSTs to that friend's feed. For
        // example, the message "Hi there" is encoded as message=Hi%20there in the body.
        JSONArray friends = new JSONArray();
        for (FbFriend friend : allFriends) {
            try {
                if (friend.isSelected()) {
                    JSONObject jsonFriend = new JSONObject();

                    jsonFriend.put("method", "POST");
                    jsonFriend.put("relative_url", String.format("%d/feed/", friend.id));
                    jsonFriend.put("body", "message=" + Uri.encode(fbMessage.getText().toString()) + "&name=Take surveys from pollapp&link=www.pollapp.example");
                    friends.put(jsonFriend);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // With nothing selected, no request is made and only a toast is shown.
        if (friends.length() > 0) {
            // The activity serves both as context and as listener, so the list of posted names
            // comes back to asyncTaskCompleted.
            BatchFbWallPost fbPost = new BatchFbWallPost(this, this);
            fbPost.setIsActive(true);
            fbPost.execute(friends);
        } else {
            Toast.makeText(this, "Please select friends to send invitation.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The invite flow has two panels, and only one is visible at a time.
     */
    public void fbInviteNextClicked(View view) {
        pnlFriendsList.setVisibility(View.GONE);
        pnlFbMessage.setVisibility(View.VISIBLE);
    }

    public void fbInvitePrevClicked(View view) {
        pnlFbMessage.setVisibility(View.GONE);
        pnlFriendsList.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // On the message panel, Back returns to the friend list instead of leaving the activity.
        if (pnlFbMessage.getVisibility() == View.VISIBLE) {
            pnlFbMessage.setVisibility(View.GONE);
            pnlFriendsList.setVisibility(View.VISIBLE);
        } else
            super.onBackPressed();
    }

    /**
     * Releases the old adapter's cached images before a new adapter replaces it.
     */
    private void cleanupAdapter() {
        if (adapter != null) {
            adapter.cleanupImageCache();
            adapter = null;
        }
    }

    private void setListViewAdapter(List<FbFriend> items) {
        cleanupAdapter();

        adapter = new FriendsListViewAdapter(this);

        // A null list still installs an empty adapter, which replaces any earlier rows.
        if (items != null)
          adapter.setItems(items);

        friendList.setAdapter(adapter);
    }

    @Override
    public void asyncTaskCompleted(Object sender, List<String> result, boolean hadError) {
        // An empty result covers both failed posts and a failed request, because doInBackground
        // returns the names collected so far even after an exception.
        if (result.size() == 0)
            Toast.makeText(this, "Unable to post message.", Toast.LENGTH_SHORT).show();
        else {
            Toast.makeText(this, String.format("Message posted on wall of %d friend(s).", result.size()), Toast.LENGTH_SHORT).show();
            SubmitFriendInvitesTask submitInvitesTask = new SubmitFriendInvitesTask(this, new IWelneBexAsyncTaskListener<Void>() {
                @Override
                public void asyncTaskCompleted(Object sender, Void result, boolean hadError) {
                    // On error, the activity stays open after the success toast.
                    if (!hadError)
                        finish();
                }
            });

            submitInvitesTask.execute(result);
            submitInvitesTask.setIsActive(isActive);
        }
    }

    /**
     * Sends the batch array in one POST with the session token and turns the per-request response
     * codes back into friend names.
     */
    public class BatchFbWallPost extends WelneBexAsyncTask<JSONArray, Integer, List<String>> {
        public BatchFbWallPost(Context context, IWelneBexAsyncTaskListener<List<String>> handler) {
            super(context, handler);
        }

        @Override
        protected List<String> doInBackground(JSONArray... params) {
            // Starts empty and is returned even if the request or parsing fails.
            List<String> postedToFriends = new ArrayList<String>();
            String url = "https://graph.facebook.com";
            Bundle args = new Bundle();
            args.putString("access_token", facebook.getAccessToken());
            // The whole batch is passed as JSON text in a single form parameter.
            args.putString("batch", params[0].toString());

            // The batch holds one request per selected friend, in list order
            List<FbFriend> selectedFriends = new ArrayList<FbFriend>();
            for (FbFriend friend : allFriends) {
                if (friend.isSelected())
                    selectedFriends.add(friend);
            }

            try {
                // The batch response is a JSON array with one entry for each request, in request
                // order.
                String ret = Util.openUrl(url, "POST", args);
                JSONArray result = new JSONArray(ret);
                // Entries are matched to friends by position. With A, B and C selected and codes
                // 200, 400, 200, the result is [A, C]. Any code other than 200, or a missing code,
                // is skipped.
                for (int i = 0; i < result.length(); i++) {
                    // The size check keeps extra response entries from indexing past
                    // selectedFriends.
                    if (((JSONObject) result.get(i)).optInt("code", 0) == 200
                            && i < selectedFriends.size())
                        postedToFriends.add(selectedFriends.get(i).getName());
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return postedToFriends;
        }

        @Override
        protected void handleSuccess(List<String> result) {
        }

        @Override
        protected void handleError(List<String> result) {
        }

        @Override
        protected int getProgressMessageId() {
            return 0;
        }

    }

    /**
     * Inner, non-static class, so instances are tied to the activity that created them.
     */
    public class FbFriend {
        private long id;
        private String name;
        private String picture;

        /**
         * Starts false, so a newly loaded list has no friend selected until the user or select-all
         * changes it.
         */
        private boolean selected = false;

        public FbFriend(long id, String name, String picture) {
            setId(id);
            setName(name);
            setPicture(picture);
        }

        public void setId(long id) {

            this.id = id;
        }

        public long getId() {
            return id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setPicture(String picture) {
            this.picture = picture;
        }

        public String getPicture() {
            return picture;
        }

        public void setSelected(boolean selected){
            this.selected = selected;
        }

        public boolean isSelected(){
            return this.selected;
        }
    }

    public static class FriendsListViewAdapter extends ListViewBaseAdapter<FbFriend> {
        /**
         * One row view is kept per friend id, and the recycled convertView is not reused. Rows
         * therefore keep their checkbox state while scrolling, and select-all can reach every row
         * built so far; a row built later starts from its friend's selected flag.
         */
        private HashMap<Long, View> itemViews = new HashMap<Long, View>();

        public FriendsListViewAdapter(Context context) {
            super(context);
        }

        @Override
        public void setItems(List<FbFriend> items) {
            super.setItems(items);
            // Drops rows built for the previous list, so ids from it cannot bring back stale
            // views.
            itemViews.clear();
        }

        /**
         * Every friend is selected or not, and the rows already inflated show it. A row inflated
         * later starts from its friend's flag.
         */
        public void changeCheckedOfAll(boolean checked){
            // Flags are set first, so rows not yet built are inflated with the new state.
            for(int i = 0; i < getCount(); i++){
                getItem(i).setSelected(checked);
            }
            // Already-built rows are updated too; their listeners write the same value back to
            // each friend.
            for(View view : itemViews.values()){
                CheckBox chk = (CheckBox)view.findViewById(R.id.chkFriend);
                chk.setChecked(checked);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            final FbFriend friend = getItem(position);

            // Rows are looked up by friend id; the recycled view passed in is ignored.
            convertView = itemViews.get(friend.id);

            if ( convertView == null ) {
                convertView = inflater.inflate(R.layout.friends_list_item, null);
                holder = new ViewHolder();
                CheckBox chk = (CheckBox)convertView.findViewById(R.id.chkFriend);
                // The tag lets the shared listener find which friend to update when the box
                // changes.
                chk.setTag(friend);
                // A new row copies the friend's current flag, which is what select-all relies on
                // for rows built later.
                chk.setChecked(friend.isSelected());
                chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        FbFriend friend = (FbFriend)buttonView.getTag();
                        friend.setSelected(isChecked);
                    }
                });

                itemViews.put(friend.id, convertView);
            } else {
                // A cached row always carries the holder set on an earlier call, because every
                // pass through this method stores one.
                holder = (ViewHolder) convertView.getTag();
            }

            // The holder's views are looked up again on every call, and the tag is set even for
            // new rows.
            holder.text = (TextView) convertView.findViewById(R.id.rewardHeader);
            holder.image = (ImageView) convertView.findViewById(R.id.rewardIcon);
            convertView.setTag(holder);

            // Bind the data efficiently with the holder
            holder.text.setText(friend.getName());

            String imageUrl = friend.getPicture();
            // A cached bitmap is used directly; otherwise a download is started for this row's
            // position, and the image view keeps whatever it showed before.
            Bitmap image = getImageForUrl(imageUrl);

            if (image != null) {
                holder.image.setImageBitmap(image);
            } else {
                downloadImageForListItem(imageUrl, position);
            }

            return convertView;
        }
    }
}

/*
 * Loads the comments of one article from the backend into a list, and lets a signed-in reader post
 * a new one. onCreate reads the article id, binds the views, shows either the input row or the
 * sign-in prompt based on the stored token, then calls loadComments. loadComments queues a GET
 * request on the shared Downloader, and parseComments turns a successful result into EntityComment
 * rows shown by AdapterComments. sendComment posts the trimmed text, and on success clears the box
 * and calls loadComments again, so the list is refreshed from the server rather than changed
 * locally.
 */
package io.valralor.android.dev.comments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import io.valralor.android.dev.App;
import io.valralor.android.dev.models.comments.EntityComment;
import io.valralor.android.dev.models.jsonRPC.EntityJsonRpcResponse;
import io.valralor.android.dev.ui.CustomActivity;
import io.valralor.android.dev.user.UserAuth;
import io.valralor.android.dev.workers.CommError;
import io.valralor.android.dev.workers.Downloader;
import io.valralor.android.dev.workers.ProtectedRequest;

import java.util.HashMap;

import rs.telenor.kontakt.R;

/**
 * Comments of one article (extra "id"). A signed-in reader can add a comment.
 */
public class ActComments extends CustomActivity {
    private static final String TAG = "ActComments";
    private static final String GET_COMMENTS_METHOD = "getComments";
    private static final String ADD_COMMENT_METHOD = "addComment";

    /**
     * Article id from the "id" extra, or -1 when the extra is missing; it becomes the path segment
     * of both backend URLs.
     */
    private long id;
    private Downloader downloader;
    private ListView listView;
    private ProgressBar progressBar;
    private EditText commentText;
    private Button sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.comments_screen_title);
        }

        id = getIntent().getLongExtra("id", -1);
        downloader = Downloader.getInstance(this);

        listView = (ListView) findViewById(R.id.commentsList);
        // The commentsEmpty view shows while the list has no adapter or an empty one, so it
        // appears before the first load finishes and when the server returns no comments.
        listView.setEmptyView(findViewById(R.id.commentsEmpty));
        progressBar = (ProgressBar) findViewById(R.id.commentsProgress);
        commentText = (EditText) findViewById(R.id.commentsText);
        sendButton = (Button) findViewById(R.id.commentsSend);

        LinearLayout inputHolder = (LinearLayout) findViewById(R.id.commentsInput);
        TextView signIn = (TextView) findViewById(R.id.commentsSignIn);
        // only a signed-in reader can add comments
        if (UserAuth.getToken(this).equals("")) {
            // An empty stored token counts as signed out. Both views are set in each branch, so
            // the screen does not depend on the layout's default visibility.
            inputHolder.setVisibility(View.GONE);
            signIn.setVisibility(View.VISIBLE);
        } else {
            inputHolder.setVisibility(View.VISIBLE);
            signIn.setVisibility(View.GONE);
        }

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });

        loadComments();
    }

    private void loadComments() {
        progressBar.setVisibility(View.VISIBLE);
        String url = getResources().getString(R.string.url_backend) + GET_COMMENTS_METHOD;
        // For id 42 this gives url_backend + "getComments/42?lang=" followed by the app locale.
        url = url + "/" + id + "?lang=" + App.getLocale();

        ProtectedRequest req = new ProtectedRequest<EntityJsonRpcResponse>(url, Request.Method.GET, null, null,
                new Response.Listener<EntityJsonRpcResponse>() {
                    @Override
                    public void onResponse(EntityJsonRpcResponse response) {
                        // Both callbacks hide the progress bar, so every finished request removes
                        // it, whether it succeeded or failed.
                        progressBar.setVisibility(View.GONE);
                        // A null result means the backend sent an error object. Its code is turned
                        // into a toast message, and the application context is used so the toast
                        // does not need this activity.
                        if (response.result == null) {
                            Toast.makeText(App.getContext(), CommError.errorCodeToString(response.error.code), Toast.LENGTH_LONG).show();
                        } else {
                            parseComments(response.result);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                Log.e(TAG, "response error: " + error.toString());
                Toast.makeText(App.getContext(), CommError.volleyErrorToString(error), Toast.LENGTH_LONG).show();
            }
        });
        downloader.add(req);
    }

    private void parseComments(JsonElement resultElement) {
        try {
            Gson gson = new Gson();
            // Gson maps the result array onto EntityComment fields. Each load sets a new adapter,
            // so repeated loads replace the rows instead of appending duplicates.
            EntityComment[] comments = gson.fromJson(resultElement, EntityComment[].class);
            listView.setAdapter(new AdapterComments(this, comments));
        } catch (Exception e) {
            // A parse failure is only logged, and the list keeps whatever adapter it had before.
            Log.e(TAG, "parse error: " + e.toString());
        }
    }

    private void sendComment() {
        String text = commentText.getText().toString().trim();
        // Whitespace-only input trims to "" and returns without sending a request.
        if (text.equals(""))
            return;

        String url = getResources().getString(R.string.url_backend) + ADD_COMMENT_METHOD;
        url = url + "/" + id + "?lang=" + App.getLocale();
        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("text", text);

        // Disabled while the post is in flight, so a second tap cannot send the same comment
        // twice; both callbacks enable it again.
        sendButton.setEnabled(false);
        ProtectedRequest req = new ProtectedRequest<EntityJsonRpcResponse>(url, Request.Method.POST, null, postParams,
                new Response.Listener<EntityJsonRpcResponse>() {
                    @Override
                    public void onResponse(EntityJsonRpcResponse response) {
                        sendButton.setEnabled(true);
                        if (response.result == null) {
                            Toast.makeText(App.getContext(), CommError.errorCodeToString(response.error.code), Toast.LENGTH_LONG).show();
                        } else {
                            // The box is cleared only on success, so text from a failed post stays
                            // there for a retry.
                            commentText.setText("");
                            loadComments();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                sendButton.setEnabled(true);
                Log.e(TAG, "response error: " + error.toString());
                Toast.makeText(App.getContext(), CommError.volleyErrorToString(error), Toast.LENGTH_LONG).show();
            }
        });
        downloader.add(req);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's Up arrow behaves the same as Back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Comment rows: author, date and text.
     */
    private static class AdapterComments extends ArrayAdapter<EntityComment> {

        AdapterComments(Context context, EntityComment[] comments) {
            super(context, R.layout.comment_item, comments);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A recycled row is reused as it is; all three text fields are set on every call,
                // so it never keeps an earlier comment's data.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.comment_item, parent, false);
            }

            EntityComment comment = getItem(position);
            ((TextView) convertView.findViewById(R.id.commentAuthor)).setText(comment.author);
            ((TextView) convertView.findViewById(R.id.commentDate)).setText(comment.date);
            ((TextView) convertView.findViewById(R.id.commentText)).setText(comment.text);

            return convertView;
        }
    }
}

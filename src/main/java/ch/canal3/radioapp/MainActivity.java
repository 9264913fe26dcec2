/*
 * Builds the home screen, a staggered grid of news cards filled by one Volley request for the
 * flavor's news JSON. The adapter starts empty and gets data only when the request succeeds with a
 * non-null array. Failures are passed to RequestHelper, which only logs them. Playback UI comes
 * from BaseActivity, which is given MusicService as its service class.
 */
package ch.canal3.radioapp;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

import ch.canal3.radioapp.data.RequestHelper;
import ch.canal3.radioapp.data.VolleyUtility;
import ch.canal3.radioapp.universalplayer.ui.BaseActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import org.json.JSONArray;

public class MainActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Read from resources, so the number of columns depends on the resource qualifiers that
        // match the device.
        int newsColumnCount = getResources().getInteger(R.integer.news_column_count);

        final RecyclerView newsView = findViewById(R.id.main_news);
        RecyclerView.LayoutManager layoutManager = new StaggeredGridLayoutManager(newsColumnCount, StaggeredGridLayoutManager.VERTICAL);
        newsView.setLayoutManager(layoutManager);
        final NewsAdapter adapter = new NewsAdapter(this);
        newsView.setAdapter(adapter);

        JsonArrayRequest newsRequest = RequestHelper.getNewsRequest(this, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // A null body leaves the adapter as it is, which keeps the empty grid on screen.
                if (response != null) {
                    adapter.setData(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                RequestHelper.errorHandler(MainActivity.this, error);
            }
        });
        // Volley delivers the callbacks on the main thread after onCreate has returned, so the
        // grid is first drawn empty and filled later.
        VolleyUtility.getInstance(this).addToRequestQueue(newsRequest);

        initializeToolbar();
    }

    @Override
    protected Class<?> getMusicServiceClass() {
        // This is the class BaseActivity receives when it asks which service class to use.
        return MusicService.class;
    }

    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

    }

}

/*
 * Shows a JSON array of news entries as cards. Each position maps to the array element at that
 * index, whose "title", "image" and "link" fields fill a text view, a Volley network image and a
 * tap handler that opens the link in another app. setData swaps in a whole new array and rebinds
 * every card. Images come through the shared ImageLoader from VolleyUtility.
 */
package ch.canal3.radioapp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.canal3.radioapp.data.VolleyUtility;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsViewHolder> {

    private final ImageLoader imageLoader;
    private final Context context;

    /**
     * Starts as an empty array, so getItemCount returns 0 and no cards show before the first
     * setData.
     */
    private JSONArray data = new JSONArray();

    public NewsAdapter(Context context) {
        this.imageLoader = VolleyUtility.getInstance(context).getImageLoader();
        this.context = context;
    }

    @Override
    public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View card = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.news_item, parent, false);
        return new NewsViewHolder(card);
    }

    @Override
    public void onBindViewHolder(NewsViewHolder holder, int position) {

        // optJSONObject returns null for an element that is not an object, and then this position
        // is not bound.
        final JSONObject item = data.optJSONObject(position);
        if (item != null) {
            // optString returns "" for a missing key, so an entry without a title shows empty text
            // and one without an image passes "" as the URL.
            holder.title.setText(item.optString("title"));
            holder.image.setImageUrl(item.optString("image"), imageLoader);
            // The listener captures this entry, and rebinding a recycled holder replaces it, so a
            // tap always opens the link of the entry now shown.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLink(item.optString("link"));
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return data.length();
    }

    public class NewsViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final NetworkImageView image;

        public NewsViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.news_item_title);
            image = itemView.findViewById(R.id.news_item_image);
        }
    }

    /**
     * A null array is ignored and the current list is kept. Otherwise the adapter stores the
     * caller's array itself, and notifyDataSetChanged redraws all cards.
     */
    public void setData(JSONArray data) {
        if (data != null) {
            this.data = data;
            notifyDataSetChanged();
        }
    }

    private void openLink(String link) {
        // Uri.parse accepts any string. Whether some app can handle the link is only known when
        // startActivity runs.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        try {
            context.startActivity(browserIntent);
        } catch (ActivityNotFoundException e) {
            // No app opens this link (an entry without "link" gives an empty one): the tap does nothing.
        }
    }
}

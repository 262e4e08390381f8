/*
 * Shows question-and-answer entries as RecyclerView rows. Each row has a title, a message and an
 * optional picture read from the app's assets. The constructor copies the given entries.
 * onCreateViewHolder inflates an item_faq row, and onBindViewHolder fills that row's cached views
 * for a position. A hint of "0" clears the picture; any other hint is opened as an asset path,
 * decoded and handed to the row's WidthFitImageView.
 */
package com.c4x.roundcorner.comp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.c4x.roundcorner.R;
import com.c4x.roundcorner.util.TextInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * 常见问题列表适配器
 */
public class FaqAdapter extends RecyclerView.Adapter {

    private ArrayList<TextInfo> items = new ArrayList<TextInfo>();
    private Context mContext;

    public FaqAdapter(Context context, ArrayList<TextInfo> dataSet) {
        this.mContext = context;
        // Copies the entries into the adapter's own list, so later adding or removing items in
        // dataSet does not change what this adapter shows or counts.
        items.addAll(dataSet);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Passing parent with attachToRoot false lets the row's layout params come from the
        // RecyclerView while leaving the RecyclerView to attach the row.
        View view = inflater.inflate(R.layout.item_faq, parent, false);
        return new FaqViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FaqViewHolder itemHolder = (FaqViewHolder) holder;
        itemHolder.getQuestionView().setText(items.get(position).title);
        itemHolder.getAnswerView().setText(items.get(position).message);
        // The hint must be non-null, because equals is called on it; the string "0" is the marker
        // for a row without a picture.
        if (items.get(position).hint.equals("0")) {
            itemHolder.getImageView().setBitmapFit(null);
        } else {
            Bitmap bitmap = null;
            // The asset is decoded on every bind, on the thread calling onBindViewHolder, and its
            // stream is closed after.
            try (InputStream is = mContext.getAssets().open(items.get(position).hint)) {
                // decodeStream returns null for data it cannot decode, and a failed open leaves
                // bitmap null as well; both cases skip setBitmapFit below.
                bitmap = BitmapFactory.decodeStream(is);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (bitmap != null) {
                itemHolder.getImageView().setBitmapFit(bitmap);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the three child views once for each inflated row, so binding a recycled row does
     * not repeat findViewById.
     */
    private class FaqViewHolder extends RecyclerView.ViewHolder {

        private TextView questionView;
        private TextView answerView;
        private WidthFitImageView imageView;

        FaqViewHolder(View itemView) {
            super(itemView);
            questionView = (TextView) itemView.findViewById(R.id.item_faq_tv_q);
            answerView = (TextView) itemView.findViewById(R.id.item_faq_tv_a);
            imageView = (WidthFitImageView) itemView.findViewById(R.id.item_faq_iv);
        }

        TextView getQuestionView() {
            return questionView;
        }

        TextView getAnswerView() {
            return answerView;
        }

        WidthFitImageView getImageView() {
            return imageView;
        }
    }
}

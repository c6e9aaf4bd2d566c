/*
 * A list of 50 text rows built in code, where every fifth row also receives a rect ad from RectAds
 * and hands its holder back to RectAds when the row is recycled. Each row is a vertical layout
 * whose first child is the TextView, and an ad is added after it; ExampleRunner relies on this
 * when it reads child 1.
 */
package com.common.android.example;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.common.android.ads.RectAds;

/**
 * A list with a rect ad in every fifth item.
 */
public class ExampleListActivity extends com.common.android.utils.BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                LinearLayout item = new LinearLayout(parent.getContext());
                item.setOrientation(LinearLayout.VERTICAL);
                item.addView(new TextView(parent.getContext()));
                return new RecyclerView.ViewHolder(item) { };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                ((TextView) ((ViewGroup) holder.itemView).getChildAt(0)).setText("Item " + position);
                // Positions 4, 9, 14 and so on, which are the fifth, tenth and fifteenth rows, so
                // 50 rows give 10 ad slots.
                if (position % 5 == 4) {
                    RectAds.getInstance().showAdIn(position, 1, (ViewGroup) holder.itemView);
                }
            }

            @Override
            public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
                // Holders are reused for any position, so each recycled row is passed to RectAds
                // before it can be bound again to a row without an ad.
                RectAds.getInstance().handleRecycle(holder);
            }

            @Override
            public int getItemCount() {
                return 50;
            }
        });
        setContentView(list);
    }
}

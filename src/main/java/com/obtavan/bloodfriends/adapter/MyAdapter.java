/*
 * Lists blood donor search results from a JSON array in a RecyclerView and lets the user tick
 * donors up to a limit. Elements that are JSON objects become donor cards, and a null element
 * becomes a load-more row whose tap calls the activity's searchMore. The account type from
 * SessionManager decides whether a card shows the full contact number and whether it has a tick
 * control. Selection is stored as an isSelected flag inside each donor's JSONObject, while
 * selectedCount and maxSelection belong to the adapter, so callers that change the list keep them
 * in step through setItems and setSelectedCount.
 */
package com.obtavan.bloodfriends.adapter;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.obtavan.bloodfriends.R;
import com.obtavan.bloodfriends.activity.SearchListActivity;
import com.obtavan.bloodfriends.util.SessionManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private SearchListActivity activity;
    private JSONArray list;
    /**
     * Derived from getItemCount, which also counts a null load-more element: 8 donors plus one
     * load-more row give 9 items, so the limit is 9 for accounts other than 1000.
     */
    private int maxSelection;
    /**
     * Counts ticked donors across all rows; only the tick listener and setSelectedCount change it
     * after construction.
     */
    private int selectedCount;

    /**
     * Gives null for the load-more element or for a position outside the array.
     */
    public JSONObject getData(int pos) {
        return this.list.optJSONObject(pos);
    }

    public MyAdapter(SearchListActivity activity, JSONArray list) {
        this.activity = activity;
        // setItems reads SessionManager through activity, so activity has to be assigned before
        // this call.
        setItems(list);
        selectedCount = 0;
    }

    /**
     * Replaces the list and its selection limit; callers must notify the adapter themselves.
     */
    public void setItems(JSONArray list) {
        this.list = list;
        int account = SessionManager.getInstance(activity).getAccountType();
        // Follows the list size. With account type 1000 the limit is 10 (25 results give 10, 6 give
        // 6); other types may select every result.
        maxSelection = account != 1000?getItemCount():(getItemCount()>10?10:getItemCount());
    }

    public void setSelectedCount(int count) {
        selectedCount = count;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView name;
        private final TextView bloodGroup;
        private final TextView bloodGroupBig;
        private final TextView contactNo;
        private final ImageView selected;
        private final View activistLayout;
        private final TextView activistName;

        public ViewHolder(RelativeLayout v) {
            super(v);
            name = v.findViewById(R.id.donarName);
            bloodGroup = v.findViewById(R.id.bloodGroup);
            bloodGroupBig = v.findViewById(R.id.bloodGroupBig);
            contactNo = v.findViewById(R.id.contactno);
            selected = v.findViewById(R.id.selected);
            activistLayout = v.findViewById(R.id.activistLayout);
            // The activist name is looked up inside activistLayout, so that layout needs to
            // contain it.
            activistName = activistLayout.findViewById(R.id.activistName);
        }
    }

    public class LoadMoreHolder extends RecyclerView.ViewHolder {

        TextView loadMore;
        ProgressBar loading;

        public LoadMoreHolder(RelativeLayout v) {
            super(v);
            loadMore = v.findViewById(R.id.text);
            loading = v.findViewById(R.id.progress);
            // Hides the text and shows the progress bar as soon as it is tapped, then asks the
            // activity for more results.
            loadMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadMore.setVisibility(View.GONE);
                    loading.setVisibility(View.VISIBLE);
                    activity.searchMore();
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // View type 0 is a donor card; any other type gets the load-more row.
        if(i == 0) {
            RelativeLayout v = (RelativeLayout) LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.donar_card, viewGroup, false);
            return new ViewHolder(v);
        } else {
            RelativeLayout v = (RelativeLayout) LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.load_more_layout, viewGroup, false);
            return new LoadMoreHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder v, final int position) {

        if(v instanceof ViewHolder) {
            final ViewHolder viewHolder = (ViewHolder) v;
            final JSONObject data = list.optJSONObject(position);
            assignData(viewHolder, data);
        } else {
            LoadMoreHolder holder = (LoadMoreHolder) v;
            // Resets the row because a reused holder may still show the progress bar from an
            // earlier tap.
            holder.loadMore.setVisibility(View.VISIBLE);
            holder.loading.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemViewType(int pos) {
        // An empty or null list falls back to the default type 0; otherwise a null element gives
        // 1, for example the trailing marker that follows a page of donors.
        return list == null || list.length() == 0 ? super.getItemViewType(pos) : list.optJSONObject(pos) == null ? 1 : 0;
    }

    private void assignData(final ViewHolder holder, final JSONObject data) {
        if(data!=null) {
            holder.name.setText(data.optString("name"));
            String bloodGroup = data.optString("bgroup");
            holder.bloodGroup.setText(bloodGroup);
            holder.bloodGroupBig.setText(bloodGroup);

            // A three-character group such as "AB+" gets 30sp on the large label, while "O+" gets
            // 48sp.
            if(bloodGroup.length()>2) {
                holder.bloodGroupBig.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
            } else {
                holder.bloodGroupBig.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48);
            }

            int account = SessionManager.getInstance(activity).getAccountType();

            // Accounts 3000, 2000 and 5000 see the full number; other accounts with a trimmed
            // number longer than five characters see its first five characters, so "9876543210"
            // shows as "98765*****", and anything shorter shows "N/A".
            if (account == 3000 ||
                    account == 2000 ||
                    account == 5000) {
                holder.contactNo.setText(data.optString("contact_no"));
            } else if (data.optString("contact_no").trim().length() > 0 && data.optString("contact_no").trim().length() > 5) {
                holder.contactNo.setText(data.optString("contact_no").substring(0, 5) + "*****");
            } else {
                holder.contactNo.setText("N/A");
            }


            // Account 1000 can tick donors like the other three types, even though it only sees
            // masked numbers.
            if (account == 3000 ||
                    account == 2000 ||
                    account == 5000 ||
                account == 1000) {
                holder.selected.setVisibility(View.VISIBLE);
                holder.selected.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try{

                            // An unticked donor is ticked only while selectedCount is below
                            // maxSelection; a ticked donor can always be unticked. With a limit of
                            // 10 and 10 ticked, tapping an unticked card shows the toast, and
                            // tapping a ticked one brings the count down to 9.
                            if (!data.optBoolean("isSelected") && selectedCount < maxSelection) {
                                data.putOpt("isSelected", true);
                                holder.selected.setImageResource(R.drawable.check);
                                selectedCount++;
                            } else if (data.optBoolean("isSelected")) {
                                data.putOpt("isSelected", false);
                                holder.selected.setImageResource(R.drawable.uncheck);
                                selectedCount--;
                            } else {
                                Toast.makeText(activity, activity.getString(R.string.you_cant_select_more) + " " + maxSelection + " " + activity.getString(R.string.donor).toLowerCase() + ".", Toast.LENGTH_SHORT ).show();
                            }
                        } catch (Exception e) {

                        }
                    }
                });

                // The icon is set from the stored flag on every bind, so a recycled holder shows
                // this donor's state and not the previous one's.
                if (data.optBoolean("isSelected")) {
                    holder.selected.setImageResource(R.drawable.check);
                } else {
                    holder.selected.setImageResource(R.drawable.uncheck);
                }

            } else {
                holder.selected.setVisibility(View.GONE);
            }

            // The activist row appears only when the key exists; its text is the key's value.
            if(data.has("activist")) {
                holder.activistLayout.setVisibility(View.VISIBLE);
                holder.activistName.setText(data.optString("activist"));
            } else {
                holder.activistLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Unlike getItemViewType, this reads list without a null check, so the list has to be
        // non-null.
        return list.length();
    }
}

/*
 * RecyclerView adapter that shows each record in a ChannelView and writes user edits straight back
 * into that record. Each Holder listens to the row's text fields, reverse box and mapping spinner.
 * Every change calls edited, which copies all values from the view into the record at the holder's
 * current position and tells the listener. The binding flag stops the view setters in
 * onBindViewHolder from triggering that copy.
 */
package app.shared.core.ui.adapter;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.galbedex.devicehelper.ChannelView;
import com.galbedex.devicehelper.R;
import com.galbedex.devicehelper.bean.RemoteControlSettingItem;

import java.util.ArrayList;

/**
 * One row per channel record, shown and edited in the top-level ChannelView: mapping (labels of
 * T12 or T10 as isT10 says), min, mid, max, reverse and OOC.
 */
public class RemoteControlSettingAdapter extends RecyclerView.Adapter<RemoteControlSettingAdapter.Holder> {

    /** Told of each edit of a row. */
    public interface Listener {
        void onItemChanged(int position, RemoteControlSettingItem item);
    }

    public Listener listener;
    /**
     * Read only at bind time, so a change shows after the rows are bound again.
     */
    public boolean isT10;
    public ArrayList<RemoteControlSettingItem> datas;

    public RemoteControlSettingAdapter(ArrayList<RemoteControlSettingItem> datas) {
        this.datas = datas;
    }

    /**
     * The list is kept by reference, so edits land in the caller's list.
     */
    public void setItems(ArrayList<RemoteControlSettingItem> items) {
        datas = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return datas == null ? 0 : datas.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        ChannelView view = new ChannelView(parent.getContext());
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        RemoteControlSettingItem item = datas.get(position);
        ChannelView view = holder.view;
        // Without the flag, a setter that fires a listener would call edited mid-bind and copy
        // stale values into the record; e.g. right after setMin, the view still holds the previous
        // row's mid and max.
        holder.binding = true;
        view.setModel(isT10 ? ChannelView.Model.T10 : ChannelView.Model.T12);
        // Index 0 is shown as 1.
        view.setHeader(view.getContext().getString(R.string.channel) + " " + (item.getIndex() + 1));
        // The mapping is stored as an int and passed as a byte. edited reads it back with & 0xFF,
        // so 200 becomes -56 here and 200 again there.
        view.setMapping((byte) item.getMapping());
        view.setMin(item.getMin());
        view.setMid(item.getMid());
        view.setMax(item.getMax());
        view.setReverse(item.getReverse());
        view.setOOC(item.getOoc());
        holder.binding = false;
    }

    public class Holder extends RecyclerView.ViewHolder implements TextWatcher {
        final ChannelView view;
        boolean binding;

        Holder(ChannelView view) {
            super(view);
            this.view = view;
            // Listeners are added once per view, not on each bind, so edited looks up the position
            // every time it fires.
            for (int id : new int[]{R.id.editTextMin, R.id.editTextMid, R.id.editTextMax, R.id.editTextOOC}) {
                ((EditText) view.findViewById(id)).addTextChangedListener(this);
            }
            ((CheckBox) view.findViewById(R.id.checkboxReverse)).setOnCheckedChangeListener((button, checked) -> edited());
            ((Spinner) view.findViewById(R.id.mapping)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                    edited();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        /** Reads the row back into its record. */
        private void edited() {
            int position = getAdapterPosition();
            // NO_POSITION comes while the holder is no longer tied to an adapter position, and the
            // edit is dropped then.
            if (binding || position == RecyclerView.NO_POSITION) {
                return;
            }
            // The record is changed in place, and the same object goes to the listener.
            RemoteControlSettingItem item = datas.get(position);
            item.setMapping(view.getMapping() & 0xFF);
            item.setMin(view.getMin());
            item.setMid(view.getMid());
            item.setMax(view.getMax());
            item.setReverse(view.getReverse());
            item.setOoc(view.getOOC());
            if (listener != null) {
                listener.onItemChanged(position, item);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            edited();
        }
    }
}

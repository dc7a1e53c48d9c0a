/*
 * Bottom sheet dialog that lists every sort order as a row and highlights the one currently
 * chosen. When a row is tapped, the host's network adapter gets a new list of sort orders: the
 * chosen order followed by signal strength. The adapter is then told to refresh and the dialog
 * closes. The host field must be set before the view is created, and it is cast to
 * NetworksFragment wherever it is used. SortOrder pairs each network comparator with a title and
 * an icon, and compound chains several orders into one comparator. When the dialog is shown, the
 * sheet is forced fully expanded.
 */
package app.account.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.common.collect.Ordering;
import com.fendatro.smartconnect.connection.SMCWiFiNetwork;
import com.telekom.premiumwifi.R;

import app.wifi.ui.list.WifiListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SortingDialogFragment extends BottomSheetDialogFragment implements DialogInterface.OnShowListener {

    /**
     * Has no methods; the host object is only ever used by casting it to NetworksFragment.
     */
    public interface SortHost { }

    public static enum SortOrder {
        /**
         * Natural boolean order puts false first, so reversing it puts networks whose
         * isIpassNetwork is true ahead of the others.
         */
        GCA(Ordering.natural().onResultOf(SMCWiFiNetwork::isIpassNetwork).reverse(), R.string.wifi_list_sorting_by_gca, R.drawable.ic_ipass),
        /**
         * Names compare without regard to case, so "alpha" sorts before "Beta".
         */
        SSID(Ordering.from(String.CASE_INSENSITIVE_ORDER).onResultOf(SMCWiFiNetwork::getSsid), R.string.wifi_list_sorting_by_name, R.drawable.ic_sort_by_alpha),
        /**
         * Reversed, so the highest UI signal level comes first; for example, level 3 sorts before
         * level 1.
         */
        SIGNAL_STRENGTH(Ordering.natural().onResultOf(SMCWiFiNetwork::getUiSignalLevel).reverse(), R.string.wifi_list_sorting_by_strength, R.drawable.wifi_3);

        public final Ordering<SMCWiFiNetwork> comparator;
        public final int titleRes;

        SortOrder(Ordering<SMCWiFiNetwork> comparator, int titleRes, int iconRes) {
            this.comparator = comparator;
            this.titleRes = titleRes;
            this.iconRes = iconRes;
        }

        public final int iconRes;

        /**
         * The first order decides, and each later one only breaks ties left by the earlier ones.
         * For example, [SSID, SIGNAL_STRENGTH] sorts by name, and networks with equal names are
         * sorted by strongest signal.
         */
        public static Ordering<SMCWiFiNetwork> compound(List<SortOrder> orders) {
            List<Ordering<SMCWiFiNetwork>> list = new ArrayList<>(orders.size());
            for (SortOrder order : orders) {
                list.add(order.comparator);
            }
            return Ordering.compound(list);
        }

        /**
         * A position maps to declaration order: 0 is GCA, 1 is SSID and 2 is SIGNAL_STRENGTH. Any
         * other value throws an ArrayIndexOutOfBoundsException.
         */
        public static SortOrder fromPosition(int position) {
            SortOrder[] values = SortOrder.values();
            return values[position];
        }
    }

    /**
     * Read when the view is created and when rows are clicked; it is cleared on detach.
     */
    public SortHost host;

    public static SortHost getHost(SortingDialogFragment fragment) {
        return fragment.host;
    }

    public SortingDialogFragment() { }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        RecyclerView list = view.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        NetworksFragment fragment = (NetworksFragment) host;
        // The adapter is given the host adapter's live sort order list, and reads it only to find
        // which row to highlight.
        list.setAdapter(new SortAdapter(fragment.networkAdapter.sortOrders));
        // Set on every view creation, so the sheet expands each time it is shown.
        getDialog().setOnShowListener(this);
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_dialog_sorting, viewGroup, false);
    }

    @Override
    public void onDetach() {
        // Row holders created after this point get no click listener, because they check the host
        // when they are built.
        host = null;
        super.onDetach();
    }

    @Override
    public void onShow(final DialogInterface dialogInterface) {
        final FrameLayout layout = ((BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet);
        if (layout != null) {
            // Expanding the sheet shows every option at once, without the user having to drag it
            // open.
            BottomSheetBehavior.from(layout).setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    private class SortAdapter extends RecyclerView.Adapter {
        public final List<SortOrder> options;

        public SortAdapter(final List<SortOrder> options) {
            this.options = options;
        }

        @Override
        public int getItemCount() {
            // The row count comes from the enum, not from options, so every sort order is always
            // listed.
            return SortOrder.values().length;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int n) {
            return new SortViewHolder(LayoutInflater.from(viewGroup.getContext()), viewGroup);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int n) {
            final SortViewHolder sortViewHolder = (SortViewHolder) viewHolder;
            final SortOrder fromPosition = SortOrder.fromPosition(n);
            sortViewHolder.title.setText(fromPosition.titleRes);
            sortViewHolder.icon.setImageResource(fromPosition.iconRes);
            // The first entry of the current orders is the one the user picked.
            if (!this.options.isEmpty()) {
                SortOrder selectedOrder = this.options.get(0);
                // Only the row matching the first current order is marked as selected.
                sortViewHolder.itemView.setSelected(fromPosition.equals(selectedOrder));
            }
        }
    }

    private class SortViewHolder extends RecyclerView.ViewHolder {
        public final TextView title;

        public final AppCompatImageView icon;

        public SortViewHolder(final LayoutInflater layoutInflater, final ViewGroup viewGroup) {
            super(layoutInflater.inflate(R.layout.list_item_sorting, viewGroup, false));
            this.title = this.itemView.findViewById(R.id.text);
            this.icon = this.itemView.findViewById(R.id.icon);
            // Rows created while no host is set stay inert.
            if (SortingDialogFragment.getHost(SortingDialogFragment.this) != null) {
                this.itemView.setOnClickListener(view -> {
                    SortingDialogFragment.SortHost sortHost = SortingDialogFragment.getHost(SortingDialogFragment.this);
                    // The position is read at click time, so it matches the row as currently
                    // bound.
                    int adapterPosition = this.getAdapterPosition();
                    WifiListAdapter networkAdapter = ((NetworksFragment) sortHost).networkAdapter;
                    // Signal strength always breaks ties after the chosen order.
                    SortOrder[] selection = new SortOrder[] {SortOrder.fromPosition(adapterPosition), SortOrder.SIGNAL_STRENGTH};
                    networkAdapter.sortOrders.clear();
                    // For example, tapping the SSID row at position 1 gives [SSID,
                    // SIGNAL_STRENGTH]. Tapping the strength row gives [SIGNAL_STRENGTH,
                    // SIGNAL_STRENGTH].
                    networkAdapter.sortOrders.addAll(Arrays.asList(selection));
                    // Every row is rebound after the orders change, before the dialog is
                    // dismissed.
                    networkAdapter.notifyDataSetChanged();
                    SortingDialogFragment.this.dismiss();
                });
            }
        }
    }
}

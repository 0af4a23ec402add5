/*
 * Lets the user pick one scanned card and register it. onCreate starts the manager's scan and a
 * refresh task that copies the manager's found cards into the adapter's list every second. Tapping
 * a row stops both the scan and the refresh, so the list stays still under the selection. The
 * register button then stores the checked card through BLECard_reg and closes the screen, and
 * onDestroy stops the scan however the screen is left.
 */
package com.gt.blecard.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class BLECardRegActivity extends Activity {
    BLECardManager mCardManager;
    Handler mHandler;
    ListView mListView;
    MyAdapter mAdapter;
    Runnable mRefreshListTask;

    final int MSG_START_SCAN = 10;
    /**
     * The adapter's backing list, refilled in place so the adapter keeps the same list object.
     */
    final ArrayList<BLECard> mBLECards = new ArrayList<>();
    final String TAG = BLECardRegActivity.class.getSimpleName();
    private class MyAdapter extends ArrayAdapter<BLECard> {
        public MyAdapter(Context context, ArrayList<BLECard> cards) {
            // Resource 0 is never used, because getView inflates the two-line layout itself.
            super(context, 0, cards);
         }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            if (convertView == null) {
                // A row is inflated only when none is offered for reuse; recycled rows are
                // refilled below.
                convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            // Lookup view for data population
            TextView name = convertView.findViewById(android.R.id.text1);
            TextView tip = convertView.findViewById(android.R.id.text2);


            BLECard card = getItem(position);
            name.setText(card.name);
            tip.setText(card.addr);

            return convertView;
        }
    }

    public BLECardRegActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blecard_reg);
        mListView = findViewById(R.id.listBLECard);
        mHandler = new Handler();
        mCardManager = BLECardManager.getInstance(this);

        mAdapter = new MyAdapter(BLECardRegActivity.this, mBLECards);
        mListView.setAdapter(mAdapter);
        // Single choice, so getCheckedItemPosition gives the one row to register.
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Stopping on selection keeps later refreshes from changing the rows under the
                // checked position.
                stopScan();
            }
        });
        mListView.setEmptyView(findViewById(android.R.id.empty));

        mRefreshListTask = new Runnable() {
            @Override
            public void run() {
                // Copies rather than shares the manager's list, since startScan swaps that list
                // for a new one.
                ArrayList<BLECard> foundCards = mCardManager.getFoundCards();
                mBLECards.clear();
                mBLECards.addAll(foundCards);
                mAdapter.notifyDataSetChanged();
                // Reschedules itself every second until stopScan removes it.
                mHandler.postDelayed(mRefreshListTask, 1000);
            }
        };
        startScan();
    }

    @Override
    protected  void onDestroy() {
        super.onDestroy();
        // Stops the scan and the refresh when the screen closes, including after register or
        // cancel.
        stopScan();
    }

    private void startScan() {
        Log.d(TAG, "startScan()");
        mCardManager.startScan();
        // Runs one refresh at once; that run then queues the next.
        mRefreshListTask.run();
    }

    private void stopScan() {
        Log.d(TAG, "stopScan()");
        mCardManager.stopScan();
        // removeCallbacks drops every queued run of the task, which ends the refresh chain.
        mHandler.removeCallbacks(mRefreshListTask);
    }

    public void btnScanBLE_onClick(View v) {
        startScan();
    }

    public void btnRegisterBLECard_onClick(View v) {
        int pos = mListView.getCheckedItemPosition();
        Log.d(TAG, "getCheckedItemPosition = " + pos);
        // With nothing checked, the button does nothing and the screen stays open.
        if (pos == ListView.INVALID_POSITION) {
            return;
        }
        // The position indexes mBLECards, the same list the view displays.
        BLECard card = mBLECards.get(pos);
        mCardManager.BLECard_reg(card);
        Toast.makeText(this, getString(R.string.gtsdk_dialog_reged) +" " + card.name, Toast.LENGTH_SHORT).show();
        finish();
    }

    public void btnCancel_onClick(View v) {
        finish();
    }
}

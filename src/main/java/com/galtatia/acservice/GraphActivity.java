/*
 * Shows a device's live current, voltage or power readings as graph pages with tolerance bands,
 * fetched from a web service. onCreate wires an HttpHandler whose two listeners pass raw responses
 * into a GraphViewModel, which outlives the activity across recreation and supplies the GraphJson
 * lists. A ViewPager2 driven by the inner GraphAdapter turns each list entry into a GraphFragment.
 * Each refresh queues a tolerance request and then a data request, from onCreate, from onResume
 * after a pause, or from a Timer every 60 seconds. Four arrow buttons move between pages, and
 * three buttons switch the graph kind held in mGraph.
 */
package com.galtatia.acservice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import java.math.BigDecimal;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/***********************************************************************************************************************
 * Class:   GraphActivity - Graph for various live measurements and their tolerances                                   *
 **********************************************************************************************************************/
public class GraphActivity extends AppCompatActivity
{
    /*******************************************************************************************************************
     Variables
     ******************************************************************************************************************/
    private final String mUrlAddress = "https://sensors.example:4599/";
    /**
     * Endpoint paths. Each is completed with the API key, then "&wifi_id=" and the device id, and
     * is queued together with mUrlAddress. For key K and device D the data path becomes
     * "GetAmpsData.php?api_key=K&wifi_id=D". The plain pair is used when mPhase is 0 and the "3"
     * pair otherwise.
     */
    private final String getAmpsData = "GetAmpsData.php?api_key=";
    private final String getAmps3Data = "GetAmps3Data.php?api_key=";
    private final String getAmpsTolerance = "GetAmpsTolerance.php?api_key=";
    private final String getAmps3Tolerance = "GetAmps3Tolerance.php?api_key=";

    private final static String TAG = "GraphActivity";
    /**
     * Intent extra keys, read only on a fresh start. Recreation reads the bundle keys below
     * instead.
     */
    private final static String EXTRA_DEVICE_ID = "deviceId";
    private final static String EXTRA_API_KEY = "customerApiKey";
    private final static String EXTRA_PHASE = "phaseDevice";
    /***********************************************************************saveInstanceState**********/
    private GraphViewModel modelGraph;
    private HttpHandler mHttpHandler;
    /**
     * Bundle keys that onSaveInstanceState writes and onCreate reads back when savedInstanceState
     * is non-null.
     */
    private static final String DEVICE_ID = "device_id";
    private static final String API_KEY = "api_key";
    private String mDeviceId;
    private String mApiKey;
    private static final String PHASE = "phase_device";
    /**
     * 0 selects the single-set endpoints and tolerances. Any other value selects the "3" endpoints
     * and the R, S and T tolerances.
     */
    private int mPhase;
    private static final String GRAPH = "graph";
    /**
     * Holds one of "current", "voltage" or "power". It picks which model list the adapter shows
     * and is passed to every fragment createFragment builds.
     */
    private String mGraph;
    /******************************************************************************************************************/
    private boolean mFirstExecute;
    /**
     * Page index last reported by onPageSelected. The previous and next arrows step from it, and
     * refreshes and graph switches return to it.
     */
    private int mPosition;
    /**
     * True while the refresh timer runs. onPause clears it so onResume knows to fetch at once and
     * restart the timer.
     */
    private boolean isTimer;
    private TextView mDevice;
    private TextView mDate;
    /**
     * Replaced by every startUpdateTimer call, because a cancelled Timer cannot schedule tasks
     * again.
     */
    private Timer mTimer;
    private ViewPager2 mViewPager2Graph;
    private ImageView mFirstDate;
    private ImageView mPreviousDate;
    private ImageView mNextDate;
    private ImageView mLastDate;
    private ImageView mCurrent;
    private ImageView mVoltage;
    private ImageView mPower;
    private GraphAdapter mAdapter;
    /*******************************************************************************************************************
     newIntent
     ******************************************************************************************************************/
    public static Intent newIntent(Context packageContext, String deviceId, String customerApiKey, int phase)
    {
        // Packs the three values under the EXTRA_ keys that onCreate reads on a fresh start. A
        // missing phase later defaults to 0.
        Intent intent = new Intent(packageContext, GraphActivity.class);
        intent.putExtra(EXTRA_DEVICE_ID, deviceId);
        intent.putExtra(EXTRA_API_KEY, customerApiKey);
        intent.putExtra(EXTRA_PHASE, phase);
        return intent;
    }
    /*******************************************************************************************************************
     onCreate
     ******************************************************************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_graph);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The activity-scoped provider returns the same GraphViewModel after recreation, so
        // downloaded lists and tolerances survive a rotation without a new request.
        modelGraph = new ViewModelProvider(this).get(GraphViewModel.class);
        /**************************************************************************************************************
         Background Handlers
         *************************************************************************************************************/
        Handler responseHandler = new Handler();
        // A Handler built with no arguments binds to the looper of the thread running onCreate,
        // which is the main thread. It is handed to HttpHandler here.
        mHttpHandler = new HttpHandler(responseHandler);
        mHttpHandler.setAmpsDataListener(new HttpHandler.AmpsDataListener()
        {
            @Override
            public void onAmpsDataHandler(String ampsData, boolean executeHttp)
            {
                // Headers are parsed from every response, even one where executeHttp is false.
                modelGraph.createHeadersInfo(ampsData);
                if(executeHttp) {
                    // The first response creates the adapter for the selected graph kind and jumps
                    // to the last entry. For example, 7 entries open on page 6.
                    if (mFirstExecute) {
                        if(mGraph.equals("current"))
                        mAdapter = new GraphAdapter(GraphActivity.this, modelGraph.getGraphJsonsAmps());
                        else if(mGraph.equals("voltage"))
                        mAdapter = new GraphAdapter(GraphActivity.this, modelGraph.getGraphJsonsVolt());
                        else if(mGraph.equals("power"))
                        mAdapter = new GraphAdapter(GraphActivity.this, modelGraph.getGraphJsonsPower());
                        mViewPager2Graph.setAdapter(mAdapter);
                        mViewPager2Graph.setCurrentItem(mAdapter.getItemCount() - 1);
                        mFirstExecute = false;
                    } else {
                        // Later responses keep the existing adapter and only replace its list,
                        // which avoids rebuilding the pager.
                        if(mGraph.equals("current"))
                            mAdapter.setData(modelGraph.getGraphJsonsAmps());
                        else if(mGraph.equals("voltage"))
                            mAdapter.setData(modelGraph.getGraphJsonsVolt());
                        else if(mGraph.equals("power"))
                            mAdapter.setData(modelGraph.getGraphJsonsPower());
                        // Restores the page the user was on before the refresh.
                        mViewPager2Graph.setCurrentItem(mPosition);
                    }
                }else{
                    // A negative response drops all pending requests instead of touching the
                    // graph.
                    mHttpHandler.clearQueue();
                }
            }
        });
        mHttpHandler.setToleranceListener(new HttpHandler.ToleranceListener()
        {
            @Override
            public void onToleranceHandler(String amps, boolean executeHttp)
            {
                if(executeHttp) {
                    try {
                        // Every key is optional, so a missing key leaves that tolerance at its
                        // previous model value. BigDecimal.valueOf turns a double such as 12.5
                        // into its decimal text form before floatValue gives 12.5f.
                        JSONObject jsonObject = new JSONObject(amps);
                        if (jsonObject.has("topAmpsTolerance"))
                            modelGraph.setTopAmpsTolerance(BigDecimal.valueOf(jsonObject.getDouble("topAmpsTolerance")).floatValue());
                        if (jsonObject.has("topAmpsRTolerance"))
                            modelGraph.setTopAmpsRTolerance(BigDecimal.valueOf(jsonObject.getDouble("topAmpsRTolerance")).floatValue());
                        if (jsonObject.has("topAmpsSTolerance"))
                            modelGraph.setTopAmpsSTolerance(BigDecimal.valueOf(jsonObject.getDouble("topAmpsSTolerance")).floatValue());
                        if (jsonObject.has("topAmpsTTolerance"))
                            modelGraph.setTopAmpsTTolerance(BigDecimal.valueOf(jsonObject.getDouble("topAmpsTTolerance")).floatValue());
                        if (jsonObject.has("botAmpsTolerance"))
                            modelGraph.setBotAmpsTolerance(BigDecimal.valueOf(jsonObject.getDouble("botAmpsTolerance")).floatValue());
                        if (jsonObject.has("botAmpsRTolerance"))
                            modelGraph.setBotAmpsRTolerance(BigDecimal.valueOf(jsonObject.getDouble("botAmpsRTolerance")).floatValue());
                        if (jsonObject.has("botAmpsSTolerance"))
                            modelGraph.setBotAmpsSTolerance(BigDecimal.valueOf(jsonObject.getDouble("botAmpsSTolerance")).floatValue());
                        if (jsonObject.has("botAmpsTTolerance"))
                            modelGraph.setBotAmpsTTolerance(BigDecimal.valueOf(jsonObject.getDouble("botAmpsTTolerance")).floatValue());
                        if (jsonObject.has("topVoltTolerance"))
                            modelGraph.setTopVoltTolerance(BigDecimal.valueOf(jsonObject.getDouble("topVoltTolerance")).floatValue());
                        if (jsonObject.has("topVoltRTolerance"))
                            modelGraph.setTopVoltRTolerance(BigDecimal.valueOf(jsonObject.getDouble("topVoltRTolerance")).floatValue());
                        if (jsonObject.has("topVoltSTolerance"))
                            modelGraph.setTopVoltSTolerance(BigDecimal.valueOf(jsonObject.getDouble("topVoltSTolerance")).floatValue());
                        if (jsonObject.has("topVoltTTolerance"))
                            modelGraph.setTopVoltTTolerance(BigDecimal.valueOf(jsonObject.getDouble("topVoltTTolerance")).floatValue());
                        if (jsonObject.has("botVoltTolerance"))
                            modelGraph.setBotVoltTolerance(BigDecimal.valueOf(jsonObject.getDouble("botVoltTolerance")).floatValue());
                        if (jsonObject.has("botVoltRTolerance"))
                            modelGraph.setBotVoltRTolerance(BigDecimal.valueOf(jsonObject.getDouble("botVoltRTolerance")).floatValue());
                        if (jsonObject.has("botVoltSTolerance"))
                            modelGraph.setBotVoltSTolerance(BigDecimal.valueOf(jsonObject.getDouble("botVoltSTolerance")).floatValue());
                        if (jsonObject.has("botVoltTTolerance"))
                            modelGraph.setBotVoltTTolerance(BigDecimal.valueOf(jsonObject.getDouble("botVoltTTolerance")).floatValue());
                    } catch (JSONException e) {
                        // The first non-numeric value aborts the chain. Setters that already ran
                        // keep their new values, and the rest keep their old ones.
                        Log.e(TAG, "Failed to parse JSONObject", e);
                    }
                } else
                    {
                        mHttpHandler.clearQueue();
                    }
            }
        });
        // Started before any queueHttp call further down in onCreate.
        mHttpHandler.start();
        mHttpHandler.getLooper();
        /******************************************************************************************************************
         ViewPager2
         ******************************************************************************************************************/
        mViewPager2Graph = findViewById(R.id.graph_view_pager);
        // Swiping is off, so pages change only through the four arrow buttons and setCurrentItem.
        mViewPager2Graph.setUserInputEnabled(false);
        // Registered before the arrow views are looked up. This works because a page is selected
        // only after an adapter is attached, which happens later in onCreate or in the data
        // listener.
        mViewPager2Graph.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback()
        {
            @Override
            public void onPageSelected(int position)
            {
                super.onPageSelected(position);
                // With 5 pages, page 0 hides first and previous, page 4 hides next and last, and
                // pages 1 to 3 show all four. With 0 or 1 pages all four arrows are hidden.
                if(mAdapter.getItemCount() > 1)
                {
                    if(position == 0) {
                        mFirstDate.setVisibility(View.INVISIBLE);
                        mPreviousDate.setVisibility(View.INVISIBLE);
                        mNextDate.setVisibility(View.VISIBLE);
                        mLastDate.setVisibility(View.VISIBLE);
                    } else if(position == mAdapter.getItemCount() - 1)
                    {
                        mFirstDate.setVisibility(View.VISIBLE);
                        mPreviousDate.setVisibility(View.VISIBLE);
                        mNextDate.setVisibility(View.INVISIBLE);
                        mLastDate.setVisibility(View.INVISIBLE);
                    } else {
                        mFirstDate.setVisibility(View.VISIBLE);
                        mPreviousDate.setVisibility(View.VISIBLE);
                        mNextDate.setVisibility(View.VISIBLE);
                        mLastDate.setVisibility(View.VISIBLE);
                    }
                } else
                    {
                        mFirstDate.setVisibility(View.INVISIBLE);
                        mPreviousDate.setVisibility(View.INVISIBLE);
                        mNextDate.setVisibility(View.INVISIBLE);
                        mLastDate.setVisibility(View.INVISIBLE);
                    }
                mPosition = position;
                // The date label always comes from the current-amps list at the same index,
                // whichever graph kind is shown.
                mDate.setText(modelGraph.getGraphJsonsAmps().get(position).getDate());
            }
        });

        //First Date
        mFirstDate = findViewById(R.id.first_day);
        mFirstDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mViewPager2Graph.setCurrentItem(0);
            }
        });
        //Previous Date
        mPreviousDate = findViewById(R.id.previous_day);
        mPreviousDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hidden on page 0. ViewPager2 also clamps an index below 0 up to 0.
                mViewPager2Graph.setCurrentItem(mPosition -1);
            }
        });
        // Next Date
        mNextDate = findViewById(R.id.next_day);
        mNextDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hidden on the last page, where ViewPager2 would clamp the index to the last item
                // anyway.
                mViewPager2Graph.setCurrentItem(mPosition +1);
            }
        });
        // Last Date
        mLastDate = findViewById(R.id.last_day);
        mLastDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mViewPager2Graph.setCurrentItem(mAdapter.getItemCount()-1);
            }
        });
        /******************************************************************************************************************
         SavedInstanceState
         ******************************************************************************************************************/
        if(savedInstanceState != null)
        {
            // Recreation path: the identifiers come from the bundle, while the graph data comes
            // from the retained ViewModel.
            mDeviceId = savedInstanceState.getString(DEVICE_ID);
            mApiKey = savedInstanceState.getString(API_KEY);
            mPhase = savedInstanceState.getInt(PHASE, 0);
            mGraph = savedInstanceState.getString(GRAPH);
            // A non-null list means the ViewModel kept data from the previous instance, so pages
            // are rebuilt from it without a network request.
            if(modelGraph.getGraphJsonsAmps() != null) {
                if (mAdapter == null)
                {
                    if(mGraph.equals("current"))
                        mAdapter = new GraphAdapter(GraphActivity.this, modelGraph.getGraphJsonsAmps());
                    else if(mGraph.equals("voltage"))
                        mAdapter = new GraphAdapter(GraphActivity.this, modelGraph.getGraphJsonsVolt());
                    else if(mGraph.equals("power"))
                        mAdapter = new GraphAdapter(GraphActivity.this, modelGraph.getGraphJsonsPower());
                    mViewPager2Graph.setAdapter(mAdapter);
                } else {
                    if(mGraph.equals("current"))
                        mAdapter.setData(modelGraph.getGraphJsonsAmps());
                    else if(mGraph.equals("voltage"))
                        mAdapter.setData(modelGraph.getGraphJsonsVolt());
                    else if(mGraph.equals("power"))
                        mAdapter.setData(modelGraph.getGraphJsonsPower());
                }
                // mPosition is a plain field, so on a new activity instance it starts at 0.
                mViewPager2Graph.setCurrentItem(mPosition);
            } else {
                // No adapter exists yet, so the first response has to create it
                mFirstExecute = true;
                // The tolerance request is queued ahead of the data request in every branch. This
                // matters because createFragment reads tolerances from the model when pages are
                // built.
                if (mPhase == 0) {
                    mHttpHandler.queueHttp(mUrlAddress, getAmpsTolerance + mApiKey + "&wifi_id=" + mDeviceId, 13);
                    mHttpHandler.queueHttp(mUrlAddress, getAmpsData + mApiKey + "&wifi_id=" + mDeviceId, 8);
                } else {
                    mHttpHandler.queueHttp(mUrlAddress, getAmps3Tolerance + mApiKey + "&wifi_id=" + mDeviceId, 13);
                    mHttpHandler.queueHttp(mUrlAddress, getAmps3Data + mApiKey + "&wifi_id=" + mDeviceId, 8);
                }
            }
        } else {
            // Fresh launch: start with the current graph and take the identifiers from the
            // launching intent.
            mFirstExecute = true;
            mGraph = "current";
            mDeviceId = getIntent().getStringExtra(EXTRA_DEVICE_ID);
            mApiKey = getIntent().getStringExtra(EXTRA_API_KEY);
            mPhase = getIntent().getIntExtra(EXTRA_PHASE, 0);
            if (mPhase == 0) {
                mHttpHandler.queueHttp(mUrlAddress, getAmpsTolerance + mApiKey + "&wifi_id=" + mDeviceId, 13);
                mHttpHandler.queueHttp(mUrlAddress, getAmpsData + mApiKey + "&wifi_id=" + mDeviceId, 8);
            } else {
                mHttpHandler.queueHttp(mUrlAddress, getAmps3Tolerance + mApiKey + "&wifi_id=" + mDeviceId, 13);
                mHttpHandler.queueHttp(mUrlAddress, getAmps3Data + mApiKey + "&wifi_id=" + mDeviceId, 8);
            }
        }
        /******************************************************************************************************************
         View
         ******************************************************************************************************************/
        mCurrent = findViewById(R.id.current);
        // Each graph button sets mGraph before setData, so fragments created after the change
        // receive the new kind. It also restores mPosition and moves the focus icon to itself. It
        // assumes the adapter has already been created.
        mCurrent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mGraph = "current";
                mAdapter.setData(modelGraph.getGraphJsonsAmps());
                mViewPager2Graph.setCurrentItem(mPosition);
                mCurrent.setImageDrawable(getResources().getDrawable(R.drawable.ic_current_focus));
                mVoltage.setImageDrawable(getResources().getDrawable(R.drawable.ic_volt));
                mPower.setImageDrawable(getResources().getDrawable(R.drawable.ic_power));
            }
        });
        mVoltage = findViewById(R.id.voltage);
        mVoltage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mGraph = "voltage";
                mAdapter.setData(modelGraph.getGraphJsonsVolt());
                mViewPager2Graph.setCurrentItem(mPosition);
                mCurrent.setImageDrawable(getResources().getDrawable(R.drawable.ic_current));
                mVoltage.setImageDrawable(getResources().getDrawable(R.drawable.ic_volt_focus));
                mPower.setImageDrawable(getResources().getDrawable(R.drawable.ic_power));
            }
        });

        mPower = findViewById(R.id.power);
        mPower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mGraph = "power";
                mAdapter.setData(modelGraph.getGraphJsonsPower());
                mViewPager2Graph.setCurrentItem(mPosition);
                mCurrent.setImageDrawable(getResources().getDrawable(R.drawable.ic_current));
                mVoltage.setImageDrawable(getResources().getDrawable(R.drawable.ic_volt));
                mPower.setImageDrawable(getResources().getDrawable(R.drawable.ic_power_focus));
            }
        });

        // Restores the focus icon for the graph kind in use, which after recreation comes from the
        // bundle.
        if(mGraph.equals("current"))
        {
            mCurrent.setImageDrawable(getResources().getDrawable(R.drawable.ic_current_focus));
            mVoltage.setImageDrawable(getResources().getDrawable(R.drawable.ic_volt));
            mPower.setImageDrawable(getResources().getDrawable(R.drawable.ic_power));
        }
        else if(mGraph.equals("voltage"))
        {
            mCurrent.setImageDrawable(getResources().getDrawable(R.drawable.ic_current));
            mVoltage.setImageDrawable(getResources().getDrawable(R.drawable.ic_volt_focus));
            mPower.setImageDrawable(getResources().getDrawable(R.drawable.ic_power));
        }
        else if(mGraph.equals("power"))
        {
            mCurrent.setImageDrawable(getResources().getDrawable(R.drawable.ic_current));
            mVoltage.setImageDrawable(getResources().getDrawable(R.drawable.ic_volt));
            mPower.setImageDrawable(getResources().getDrawable(R.drawable.ic_power_focus));
        }


        mDevice = findViewById(R.id.wifiIdText);
        // Shows the device id taken from the intent or bundle above.
        mDevice.setText(mDeviceId);
        mDate = findViewById(R.id.dateDataText);
        // Setting the flag before the first onResume keeps that onResume from queuing a second
        // refresh right after onCreate's.
        isTimer = true;
        startUpdateTimer();
    }
    /*******************************************************************************************************************
     onResume
     ******************************************************************************************************************/
    @Override
     public void onResume()
     {
         super.onResume();
        // Reached only after onPause has stopped the timer. The data is fetched at once instead of
        // waiting a full interval, then the timer restarts.
        if(!isTimer)
        {
            if (mPhase == 0)
            {
                mHttpHandler.queueHttp(mUrlAddress, getAmpsTolerance + mApiKey + "&wifi_id=" + mDeviceId, 13);
                mHttpHandler.queueHttp(mUrlAddress, getAmpsData + mApiKey + "&wifi_id=" + mDeviceId, 8);
            }
             else
             {
                 mHttpHandler.queueHttp(mUrlAddress, getAmps3Tolerance + mApiKey + "&wifi_id=" + mDeviceId, 13);
                 mHttpHandler.queueHttp(mUrlAddress, getAmps3Data + mApiKey + "&wifi_id=" + mDeviceId, 8);
             }
             startUpdateTimer();
         }
     }
    /*******************************************************************************************************************
     onPause
     ******************************************************************************************************************/
     @Override
     public void onPause()
     {
         super.onPause();
         // cancel stops future runs and purge removes the cancelled task from the timer's queue.
         // The flag lets onResume restart both.
         mTimer.cancel();
         mTimer.purge();
         isTimer = false;
     }
    /*******************************************************************************************************************
     onSaveInstanceState
     ******************************************************************************************************************/
     @Override
     public void onSaveInstanceState(Bundle bundle)
     {
         super.onSaveInstanceState(bundle);
         // Only the identifiers and graph kind go into the bundle. The graph data itself stays in
         // the ViewModel.
         bundle.putString(DEVICE_ID, mDeviceId);
         bundle.putString(API_KEY, mApiKey);
         bundle.putInt(PHASE, mPhase);
         bundle.putString(GRAPH, mGraph);
     }
    /*******************************************************************************************************************
     onDestroy
     ******************************************************************************************************************/
     @Override
    public void onDestroy()
     {
         super.onDestroy();
         // Stops the HttpHandler when the activity is destroyed.
         mHttpHandler.quit();
     }
     /******************************************************************************************************************
      Thread: startUpdateTimer every 60 seconds get data
     ******************************************************************************************************************/
     private void startUpdateTimer()
     {
         // The first run comes 60 seconds after scheduling and then repeats every 60 seconds on
         // the Timer's own thread. That thread only queues requests, and the listeners do the UI
         // work.
         mTimer = new Timer();
         mTimer.schedule(new TimerTask()
         {
             @Override
             public void run()
             {
                 // Same endpoint choice and queue order as onCreate and onResume, so tolerances
                 // are refreshed together with the data.
                 if( mPhase == 0) {
                     mHttpHandler.queueHttp(mUrlAddress, getAmpsTolerance + mApiKey + "&wifi_id=" + mDeviceId, 13);
                     mHttpHandler.queueHttp(mUrlAddress, getAmpsData + mApiKey + "&wifi_id=" + mDeviceId, 8);
                 } else {
                     mHttpHandler.queueHttp(mUrlAddress, getAmps3Tolerance + mApiKey + "&wifi_id=" + mDeviceId, 13);
                     mHttpHandler.queueHttp(mUrlAddress, getAmps3Data + mApiKey + "&wifi_id=" + mDeviceId, 8);
                 }
             }
         }, 60000L, 60000L);
     }
     /******************************************************************************************************************
     Option Menu
     ******************************************************************************************************************/
     @Override
     public boolean onOptionsItemSelected(MenuItem item)
     {
         switch (item.getItemId())
         {
             // The toolbar up arrow behaves like the back button.
             case android.R.id.home:
                 super.onBackPressed();
                 break;
             default:
                 break;
         }
         // super is still called for every item, including home, after the switch.
         return super.onOptionsItemSelected(item);
     }
     /******************************************************************************************************************
      Adapter
      ******************************************************************************************************************/
     private class GraphAdapter extends FragmentStateAdapter
     {
         /**
          * Holds the list it is given rather than a copy, so changes the ViewModel makes to that
          * list object show through on the next redraw.
          */
         private List<GraphJson> graphJsonLists;
         public GraphAdapter(FragmentActivity activity, List<GraphJson> graphJsonLists)
         {
             super(activity);
             this.graphJsonLists = graphJsonLists;
         }

         public void setData(List<GraphJson> graphJsonLists) {
             this.graphJsonLists = graphJsonLists;
             // A full change notice makes the pager ask getItemId and containsItem which existing
             // fragments to keep.
             notifyDataSetChanged();
         }

         @Override
         public Fragment createFragment(int position)
         {
             // Builds one page from the entry at this index. Tolerances and mGraph are read at the
             // moment of creation, so a page made before a tolerance update keeps the old values.
             GraphJson graphJson = graphJsonLists.get(position);
             // With mPhase 0 the page gets one top and bottom tolerance per quantity. Otherwise it
             // gets separate R, S and T tolerances, twelve values in all.
             if (mPhase == 0)
             {
                 return GraphFragment.newInstance(graphJson, mPhase,
                         modelGraph.getTopAmpsTolerance(),   modelGraph.getBotAmpsTolerance(),
                         modelGraph.getTopVoltTolerance(),   modelGraph.getBotVoltTolerance(), mGraph);
             }
             else
             {
                 return GraphFragment.newInstance3(graphJson, mPhase,
                         modelGraph.getTopAmpsRTolerance(),  modelGraph.getTopAmpsSTolerance(),  modelGraph.getTopAmpsTTolerance(),
                         modelGraph.getBotAmpsRTolerance(),  modelGraph.getBotAmpsSTolerance(),  modelGraph.getBotAmpsTTolerance(),
                         modelGraph.getTopVoltRTolerance(),  modelGraph.getTopVoltSTolerance(),  modelGraph.getTopVoltTTolerance(),
                         modelGraph.getBotVoltRTolerance(),  modelGraph.getBotVoltSTolerance(),  modelGraph.getBotVoltTTolerance(), mGraph);
             }
         }

         @Override
         public int getItemCount()
         {
            // The page count is the length of the current list. A list with 0 entries yields an
            // empty pager.
            return graphJsonLists.size();
         }

         @Override
         public long getItemId(int position)
         {
             // Item ids come from GraphJson.hashCode. A page whose entry hashes the same after
             // setData keeps its existing fragment instead of being rebuilt.
             return  graphJsonLists.get(position).hashCode();
         }

         @Override
         public boolean containsItem(long itemId)
         {
             // Linear scan of the current list. Fragments whose id is no longer found are removed
             // after a data change.
             for (GraphJson graphJson : graphJsonLists)
                 if (graphJson.hashCode() == itemId)
                     return true;
             return false;
         }
     }
}

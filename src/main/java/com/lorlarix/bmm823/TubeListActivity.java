/*
 * Shows search results for a song: the title and artist from the intent form a query, which
 * SearchFetcher runs off the main thread. The video entries are listed in a RecyclerView inside a
 * NestedScrollView. onCreate starts the first load through loadPage, and each time the scroll view
 * reaches its bottom another load starts. fetchPage starts a fresh search while nextPage is not
 * valid and requests a continuation page otherwise. Both result callbacks store nextPage, convert
 * the items to JSON with Gson and pass them to addItems, which builds VideoItem rows. When the app
 * config enables it, a banner ad is created, paused and resumed with the activity lifecycle.
 */
package com.lorlarix.bmm823;

import app.core.MediaUtils;
import app.core.SearchFetcher;
import app.adapter.TubeAdapter;
import app.stream.StreamJsonExporter;
import app.model.VideoItem;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.gson.Gson;
import com.paranlive.sdk.ads.BannerAds;
import com.paranlive.sdk.callback.BannerAdListener;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.nodes.Document;
import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.MetaInfo;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.search.SearchInfo;
import org.sufficientlysecure.htmltextview.HtmlTextView;

public class TubeListActivity extends Activity implements View.OnClickListener {
	public LinearLayout settingButton;
	RelativeLayout searchLayout;
	LinearLayout circleTop;
	ProgressBar progressBar;
	ImageView bg;
	public static JSONObject jsonCache = new JSONObject();
	public Document document = null;
	public String title = "";
	public String artist = "";
	public String query = "";

	public RecyclerView recyclerView;
	private TubeAdapter adapter;
	private Disposable searchDisposable;
	public Disposable loadDisposable;
	public NestedScrollView scrollView;

	private StreamJsonExporter listHelper = new StreamJsonExporter();
	/**
	 * Starts at 1 and grows by 50 on each bottom-of-scroll load. It is set to -1 once no further
	 * page exists, which stops the scroll listener from loading more.
	 */
	int pageIndex = 1;
	private BannerAds bannerAds;
	private RelativeLayout bannerContainer;
	/**
	 * Theme captured when the activity is built; onResume compares it with App.theme to decide
	 * whether to restart the screen.
	 */
	int initialTheme = App.theme;

	public JSONObject resultJson = new JSONObject();
	public Single<SearchInfo> searchObservable = null;
	private Gson gson = new Gson();

	private HtmlTextView searchText, downText, backText;
	/**
	 * Empty filter list passed to every search and continuation request.
	 */
	String[] contentFilters = new String[]{};
	/**
	 * Hooked to doOnEvent, so it runs on success as well as on failure; the logged result is null
	 * when the search failed.
	 */
	private static void logSearchError(SearchInfo result,
									   Throwable e) {
		Log.i("Abc", "에러 startLoading=> " + result);
	}

	private void logItemError(final Throwable e) {
		Log.i("Abc", "onItemError => 에러");
		e.printStackTrace();
	}

	private final CompositeDisposable disposables = new CompositeDisposable();
	/**
	 * Static accessors used by the Runnable in showBanner to read and set the banner fields.
	 */
	static BannerAds getBannerAds(TubeListActivity activity) {
		return activity.bannerAds;
	}
	static RelativeLayout getBannerContainer(TubeListActivity activity) {
		return activity.bannerContainer;
	}

	static void setBannerAds(TubeListActivity activity, BannerAds ads) {
		activity.bannerAds = ads;
	}

	static void setBannerContainer(TubeListActivity activity, RelativeLayout container) {
		activity.bannerContainer = container;
	}

	/**
	 * Posts to the UI thread, and the null check inside creates the banner only once, so repeated
	 * calls leave the existing ad in place.
	 */
	private void showBanner() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (getBannerAds(TubeListActivity.this) != null) {
					return;
				}
				setBannerContainer(TubeListActivity.this, (RelativeLayout) findViewById(R.id.rl_banner_container));
				setBannerAds(TubeListActivity.this, new BannerAds(TubeListActivity.this));
				getBannerAds(TubeListActivity.this).setLayout(getBannerContainer(TubeListActivity.this));
				getBannerAds(TubeListActivity.this).setListener(new BannerAdListener() {
					public void onFailedToReceiveAd(int errorCode) {
						Log.i("abc", "배너광고 수신 실패");
					}

					public void onReceivedAd() {
						Log.i("abc", "배너광고 수신 성공");
					}
				});
				getBannerAds(TubeListActivity.this).showBannerAd();
			}
		});
	}

	/**
	 * Acts only when config key appmoaBanner is "Y". The first call builds the banner through
	 * showBanner and later calls resume it. A missing key throws JSONException, which is logged
	 * and leaves the container untouched.
	 */
	private void resumeBanner() {
		try {
			if (App.appConfig.getString("appmoaBanner").equals("Y")) {
				if (bannerAds != null) {
					bannerAds.resume();
				} else {
					showBanner();
				}
				bannerContainer.setVisibility(View.VISIBLE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Continuation token from the last search or page result; a value that fails Page.isValid
	 * means nothing more can be fetched.
	 */
	private Page nextPage;
	/**
	 * Runs on an io thread from loadPage and only starts a request, whose own subscription
	 * delivers the results; the returned value is only logged.
	 */
	private Boolean fetchPage() {

		if (!Page.isValid(nextPage)) {
			searchStreams(query);
		} else {
			Log.i("Abc", "loadmoreitems");
			loadMoreItems(query);
		}
		return false;

	}

	private static void logNext(Boolean aBoolean) {
		Log.d("onNext() ", "onNext");
	}

	private static void logComplete() {
		Log.d("onComplete()", "onComplete");
	}

	private static void logError(Throwable e) {
		Log.e("abc", "tubelist 에러 =>" + e.getMessage());
	}

	private static void ignoreResult(final Boolean aBoolean) {
	}

	private static void logLoadMoreError(ListExtractor.InfoItemsPage<?> page,
										 Throwable e) {
		Log.i("Abc", "에러 loadMoreItems=> " + page);
	}
	/**
	 * Returns at once without a valid nextPage. Any running request is disposed first so that only
	 * the newest page reaches onItemsPage, on the main thread.
	 */
	protected void loadMoreItems(String query) {
		if (!Page.isValid(nextPage)) {
			return;
		}



		if (searchDisposable != null) {
			searchDisposable.dispose();
		}

		searchDisposable = SearchFetcher.getMoreSearchItems(0, query, Arrays.asList(contentFilters), "", nextPage)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.doOnEvent((items, throwable) -> logLoadMoreError(items, throwable))
				.subscribe(this::onItemsPage, throwable -> logItemError(throwable));
	}

	/**
	 * Turns a JSON array of extractor items into VideoItem rows, refreshes the list, then hides
	 * the spinner that the scroll listener showed.
	 */
	public void addItems(JSONArray items) {
		// Before the first row is added, a placeholder row with id 9999999 and the song title as
		// its name is inserted if config mainlistad has gubun "ad"; any config error is only
		// logged.
		if (adapter.getItemCount() == 0) {
			try {
				JSONObject jsonObject = App.appConfig.getJSONObject("mainlistad");
				if (jsonObject.getString("gubun").equals("ad")) {
					VideoItem videoItem = new VideoItem();
					videoItem.setId(9999999);
					videoItem.setStreamType("");
					videoItem.setInfoType("");
					videoItem.setName(title);
					videoItem.setVideoId("");
					videoItem.setUploaderName("");
					videoItem.setThumbnailUrl("");
					videoItem.setUploadDate("");
					videoItem.setDuration("");
					videoItem.setViewCount(0);

					adapter.addItem(videoItem);
				}
			}catch (Exception e){
				Log.i("abc",e.getMessage());
			}
		}
		for (int i = 0; i < items.length(); i++) {
			VideoItem videoItem = new VideoItem();
			String streamType = "";
			String infoType =  "";
			String url =  "";
			String name = "";
			String uploaderName = "";
			String thumbnailUrl ="";
			String duration = "0";
			String viewCount = "0";
			String textualUploadDate = "";
			// Fields are read in order; after the first failure the rest keep their defaults
			try {
				JSONObject retData = items.getJSONObject(i);
				streamType = retData.getString("streamType");
				infoType = retData.getString("infoType");
				url = retData.getString("url");
				name = MediaUtils.sanitizeFileName(retData.getString("name"));
				uploaderName = retData.getString("uploaderName");
				thumbnailUrl = retData.getString("thumbnailUrl");
				duration = retData.getInt("duration") + "";
				viewCount = retData.getInt("viewCount") + "";
				textualUploadDate = retData.getString("textualUploadDate") + " • ";

			}catch(Exception e){

            }

			// Only video streams are listed; an item whose streamType could not be read stays ""
			// and is dropped.
			if (streamType.equals("VIDEO_STREAM")) {
				// Seconds become hh:mm:ss, e.g. 3725 gives 3725/3600 = 1 hour, (3725 % 3600)/60 =
				// 2 minutes and 3725 % 60 = 5 seconds, so "01:02:05".
				long totalSeconds = Duration.ofSeconds(Integer.parseInt(duration)).getSeconds();

				long hours = totalSeconds / 3600;
				long minutes = (totalSeconds % 3600) / 60;
				long seconds = totalSeconds % 60;
				duration = String.format("%02d:%02d:%02d", hours, minutes, seconds);
				String videoId = MediaUtils.extractVideoId(url);

				// The id is the item's position within this batch, counted from 0 again for every
				// page.
				videoItem.setId(i);
				videoItem.setStreamType(streamType);
				videoItem.setInfoType(infoType);
				videoItem.setName(name);
				videoItem.setVideoId(videoId);
				videoItem.setUploaderName(uploaderName);
				videoItem.setThumbnailUrl(thumbnailUrl);
				videoItem.setUploadDate(textualUploadDate);
				videoItem.setDuration(duration);
				videoItem.setViewCount(Integer.parseInt(viewCount));

				adapter.addItem(videoItem);
			}
		}
		adapter.notifyDataSetChanged();
		progressBar.setVisibility(View.INVISIBLE);
	}

	String searchSuggestion;
	boolean correctedSearch;
	MetaInfo[] metaInfo;

	/**
	 * Clears the composite and disposes any earlier search so a stale result cannot be added after
	 * a new one starts; onSearchResult handles the result on the main thread.
	 */
	public void searchStreams(String query) {

		disposables.clear();
		if (searchDisposable != null) {
			searchDisposable.dispose();
		}

		searchDisposable = SearchFetcher.getSearchInfo(0, query, Arrays.asList(contentFilters), "")
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.doOnEvent((result, throwable) -> logSearchError(result, throwable))
				.subscribe(this::onSearchResult, throwable -> logItemError(throwable));
	}

	/**
	 * Disposes the previous trigger, then runs fetchPage on an io thread; the emitted Boolean is
	 * only logged and discarded.
	 */
	public void loadPage(int index) {

		if (loadDisposable != null) {
			loadDisposable.dispose();
		}

		loadDisposable =  Observable.fromCallable(() -> fetchPage())
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.doOnNext(aBoolean -> logNext(aBoolean))
				.doOnComplete(() -> logComplete())
				.doOnError(e -> logError(e))
				.subscribe(aBoolean -> ignoreResult(aBoolean));
	}


	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onClick(View view) {
		Intent intent;

		switch (view.getId()) {
			case R.id.button_setting:
				intent = new Intent(view.getContext(), SettingActivity.class);
				intent.putExtra("act", "TubeListActivity");
				view.getContext().startActivity(intent);
				break;
			case R.id.back:
				finish();
				break;
			// Sets App.pendingPageIndex to 1 and restarts MainActivity in a cleared task; the
			// chart case does the same restart without setting the index.
			case R.id.down:
				App.pendingPageIndex = 1;
				intent = new Intent(this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				view.getContext().startActivity(intent);
				break;
			case R.id.search:
				intent = new Intent(view.getContext(), SearchActivity.class);
				view.getContext().startActivity(intent);
				break;
			case R.id.chart:
				intent = new Intent(this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				view.getContext().startActivity(intent);
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  // 세로
		} catch (IllegalStateException e) {}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);   // 화면유지
		setContentView(R.layout.activity_tubelist);

		bg = findViewById(R.id.bg);
		circleTop = findViewById(R.id.circle_top);
		// Theme 8 uses the purple top circle and every other theme uses the yellow one.
		int resID = App.theme==8 ? R.drawable.circle_top_pup : R.drawable.circle_top_yellow;
		circleTop.setBackgroundResource(resID);

		MediaUtils.setBackground(this, App.theme, bg);

		// The intent must carry extras. Title and artist are joined with a space, e.g. "Song" and
		// "Band" give the query "Song Band", which is also shown as the header.
		Bundle bundle = getIntent().getExtras();
		title = bundle.getString("title");
		artist = bundle.getString("artist");

		query = title + " " + artist;

		scrollView = findViewById(R.id.scroll_view);
		progressBar = findViewById(R.id.progress_bar);
		Drawable progressDrawable = progressBar.getIndeterminateDrawable();
		progressDrawable.setColorFilter(Color.parseColor(App.accentColor1),  PorterDuff.Mode.MULTIPLY);

		settingButton = findViewById(R.id.button_setting);
		settingButton.setOnClickListener(this);

		searchLayout = findViewById(R.id.search);
		searchLayout.setOnClickListener(this);

		searchText = findViewById(R.id.chart);
		searchText.setOnClickListener(this);
		searchText.setTypeface(App.fontNexa, Typeface.NORMAL);
		String strText = "<font color='#FFFFFF'><b>S</b>EARCH</font>";
		searchText.setHtml(strText, null);

		downText = findViewById(R.id.down);
		downText.setOnClickListener(this);
		downText.setTypeface(App.fontNexa, Typeface.NORMAL);
		strText = "<font color='#FFFFFF'><b>D</b>OWN</font>";
		downText.setHtml(strText, null);

		backText = findViewById(R.id.back);
		backText.setOnClickListener(this);
		backText.setTypeface(App.fontNexa, Typeface.NORMAL);
		strText = "<font color='" + App.accentColor1 + "'><b>B</b>ACK</font>";
		backText.setHtml(strText, null);

		try {
			// The down button stays only when config update is exactly "N"; any other value hides
			// it, and a missing key leaves it visible after logging.
			if (!App.appConfig.getString("update").equals("N")) {
				downText.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		TextView titleText = findViewById(R.id.title);
		titleText.setTypeface(App.fontNexa);
		titleText.setText(query);

		recyclerView = findViewById(R.id.recyclerView);
		recyclerView.setNestedScrollingEnabled(true);
		// Change animations are turned off so that notifyDataSetChanged rebinds rows without
		// running change animations on them.
		RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
		if (animator instanceof SimpleItemAnimator){
			((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
		}
		adapter = new TubeAdapter();
		adapter.setHasStableIds(true);
		recyclerView.setAdapter(adapter);

		adapter.clearItems();

		loadPage(pageIndex);


		resumeBanner();

		scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
			@Override
			public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
				// the bottom has been reached
				if (scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) {

					// A negative pageIndex means the last page has already arrived, so further
					// scrolling loads nothing.
					if (pageIndex >= 0) {
						pageIndex += 50;
						progressBar.setVisibility(View.VISIBLE);
						loadPage(pageIndex);
					}
				}

			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (bannerAds != null) {
			bannerAds.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Restarts itself without a transition when a style change targets this screen or the
		// theme differs from the one it was created with. The flags are reset first, and the new
		// instance captures the current theme, so it does not restart again.
		if ((App.styleChanged && App.screenToRefresh.equals("TubeListActivity")) || initialTheme != App.theme) {
			App.styleChanged = false;
			App.screenToRefresh = "";

			MediaUtils.setBackground(MainActivity.appContext, App.theme, bg);

			this.finish();
			overridePendingTransition(0, 0);
			startActivity(getIntent());
			overridePendingTransition(0, 0);
		}

		if (bannerAds != null) {
			bannerAds.resume();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Stores the continuation, marks the end with pageIndex = -1 when none is valid, and
	 * serialises the items with Gson so that addItems can read them by field name.
	 */
	public void onItemsPage(ListExtractor.InfoItemsPage<?> nextPage) throws JSONException {
		this.nextPage = nextPage.getNextPage();
		if (!Page.isValid(this.nextPage)) pageIndex = -1;
		String itemsJSON = gson.toJson(nextPage.getItems());
		addItems(new JSONArray(itemsJSON));
	}

	/**
	 * Keeps the suggestion, correction flag and meta info in fields, then handles nextPage and the
	 * related items the same way onItemsPage does.
	 */
	public void onSearchResult(SearchInfo result) throws JSONException {

		result.getErrors();
		searchSuggestion = result.getSearchSuggestion();
		correctedSearch = result.isCorrectedSearch();
		metaInfo = new MetaInfo[result.getMetaInfo().size()];
		metaInfo = result.getMetaInfo().toArray(metaInfo);
		nextPage = result.getNextPage();
		if (!Page.isValid(nextPage)) pageIndex = -1;

		gson.toJson(nextPage);
		String resultsJSON = gson.toJson(result.getRelatedItems());
		addItems(new JSONArray(resultsJSON));

	}

}

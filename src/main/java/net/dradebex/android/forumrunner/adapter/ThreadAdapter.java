/*
 * Turns one ordered list of mixed thread items (posts, section titles, pagers, ad rows, link rows
 * and digg titles) into list rows for the thread-view activity. Each item is appended to listData,
 * and every non-post item's index is also recorded in a sorted set for its type. getItemViewType
 * reads those sets, and any position found in none of them is a post. getView inflates a layout
 * and fills a ViewHolder only when no recycled view is passed, then binds the item's data on every
 * call. remove keeps the index sets aligned with listData by shifting later indices down. The
 * constructor's Context must be the ThreadViewActivity, because it is cast to that class.
 */
package net.dradebex.android.forumrunner.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.doubleclick.DfpAdView;
import com.google.ads.doubleclick.DfpExtras;
import com.google.android.imageloader.ImageLoader;
import com.jumptap.adtag.JtAdView;
import com.jumptap.adtag.JtAdWidgetSettings;
import com.jumptap.adtag.JtAdWidgetSettingsFactory;

import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

import net.dradebex.android.forumrunner.Branding;
import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.activity.ProfileActivity;
import net.dradebex.android.forumrunner.activity.ThreadViewActivity;
import net.dradebex.android.forumrunner.data.DiggTitle;
import net.dradebex.android.forumrunner.data.LinkRow;
import net.dradebex.android.forumrunner.data.Pager;
import net.dradebex.android.forumrunner.data.ParcelableDfpExtras;
import net.dradebex.android.forumrunner.data.Post;
import net.dradebex.android.forumrunner.data.SectionTitle;
import net.dradebex.android.forumrunner.data.WebAd;
import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.PostParser;
import net.dradebex.android.forumrunner.utils.Theme;
import net.dradebex.android.forumrunner.utils.http.HttpConnection;

import org.ccil.cowan.tagsoup.HTMLSchema;
import org.ccil.cowan.tagsoup.Parser;
import org.json.JSONObject;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Callers set numPages and currentPage before pager rows are bound, because getView reads them
 * directly.
 */
public class ThreadAdapter extends BaseAdapter {
	/**
	 * Passed to every PostParser created in getView, so all posts bound by this adapter share this
	 * one list.
	 */
	public ArrayList<HashMap<String, String>> frImages = new ArrayList<HashMap<String, String>>();

	private LayoutInflater inflater;
    /**
     * Items in display order; a list position is simply an index into this list.
     */
    private ArrayList<Object> listData = new ArrayList<Object>();
    /**
     * Each set holds list indices, not items. Removing a row shifts the later indices down with
     * the later items, so every stored index stays valid.
     */
    private TreeSet<Number> sectionTitleSet = new TreeSet<Number>();
    private TreeSet<Number> pagerSet = new TreeSet<Number>();
    private TreeSet<Number> webAdSet = new TreeSet<Number>();
    private TreeSet<Number> linkRowSet = new TreeSet<Number>();
    private TreeSet<Number> diggTitleSet = new TreeSet<Number>();
    /**
     * Used for avatars in getView and handed to each PostParser for images inside post text.
     */
    private ImageLoader imageLoader;
    private ThreadViewActivity activity;
    /**
     * Sizes for the short and tall DFP views; their heights match the layout heights set later
     * with dipToPixels(50) and dipToPixels(250).
     */
    private AdSize adShort = new AdSize(320, 50);
    private AdSize adTall = new AdSize(300, 250);
    /**
     * Static, so each new adapter overwrites the value seen by all instances.
     */
    private static volatile ForumRunnerApplication mainApp;

    /**
     * Page numbers start at 1: a currentPage of 1 greys out first and previous, and a currentPage
     * equal to numPages greys out next and last.
     */
    public int numPages;
    public int currentPage;

    /**
     * The type values must run from 0 to TYPE_MAX_COUNT - 1, because ListView uses them as indices
     * into its recycle pools.
     */
    public final static int TYPE_POST = 0; 
    public final static int TYPE_SECTIONTITLE = 1;
    public final static int TYPE_PAGER = 2;
    public final static int TYPE_ADROW = 3;
    public final static int TYPE_LINKROW = 4;
    public final static int TYPE_DIGGTITLE = 5;

    private final static int TYPE_MAX_COUNT = 6;

    /**
     * The cast to ThreadViewActivity throws ClassCastException for any other kind of Context.
     */
    public ThreadAdapter(Context context) {
    	mainApp = (ForumRunnerApplication) context.getApplicationContext();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = ImageLoader.get(context);
        activity = (ThreadViewActivity) context;
    }
    
    /**
     * Caches a row's child views so a recycled row needs no findViewById calls. Only the fields
     * for that row's type are filled; row holds the last position bound, which the post header
     * click uses.
     */
    public static class ViewHolder {
	    public ImageView postAvatar;
	    public TextView postUsername;
	    public TextView postDate;
	    public TextView postUserTitle;
	    public TextView postNumPosts;
	    public LinearLayout postTextLayout;
	    public TextView postLikeText;
	    public LinearLayout headerLayout;
	    public int row;
	    public TextView sectionTitleText;
	    public ImageView pagerFirstPage;
	    public ImageView pagerNextPage;
	    public ImageView pagerPrevPage;
	    public ImageView pagerLastPage;
	    public Button pagerButton;
	    public TextView pagerTopText;
	    public TextView pagerBottomText;
	    public WebView webAdView;
	    public LinearLayout jumpTapAdView;
	    public LinearLayout adMobAdView;
	    public LinearLayout dfpAdView;
	    public TextView linkText;
	    public TextView diggTitle;
	    public TextView diggImageText;
	    public ImageView diggImage;
    }
    @Override
    public int getItemViewType(int position) {
    	// Sets are checked in a fixed order: section title, pager, ad, link, digg. Each add method
    	// files an index in at most one set. Example: after addPost then addPager, pagerSet is
    	// {1}, so position 0 gives TYPE_POST and position 1 gives TYPE_PAGER.
    	return sectionTitleSet.contains(position) ?
    			TYPE_SECTIONTITLE :
    			pagerSet.contains(position) ?
    					TYPE_PAGER : 
    					webAdSet.contains(position) ?
    							TYPE_ADROW :
    								linkRowSet.contains(position) ?
    										TYPE_LINKROW :
    										diggTitleSet.contains(position) ?
    												TYPE_DIGGTITLE :
    												TYPE_POST;

    }

    @Override
    public int getViewTypeCount() {
    	// ListView keeps a separate recycle pool for each type, so a convertView always comes from
    	// a row of the same type.
    	return TYPE_MAX_COUNT;
    }

    @Override
    public int getCount() {
    	return listData.size();
    }

    /**
     * Example: 10 items with 2 pagers and 1 ad row give 7 posts. A type value not in the switch
     * returns 0.
     */
    public int getCountType(int type) {
    	int count = 0;
    	switch (type) {
    		// Posts are counted as everything not in a typed set.
    		case TYPE_POST: count = listData.size() - sectionTitleSet.size() - pagerSet.size() - webAdSet.size() - linkRowSet.size() - diggTitleSet.size(); break;
    		case TYPE_SECTIONTITLE: count = sectionTitleSet.size(); break;
    		case TYPE_PAGER: count = pagerSet.size(); break;
    		case TYPE_ADROW: count = webAdSet.size(); break;
    		case TYPE_LINKROW: count = linkRowSet.size(); break;
    		case TYPE_DIGGTITLE: count = diggTitleSet.size(); break;
    	}
    	return count;
    }

    @Override
    public Object getItem(int position) {
    	return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
    	// The id is the position itself, so ids shift when earlier rows are removed.
    	return position;
    }

    @Override
    public boolean areAllItemsEnabled(){
    	return false;
    }

    @Override
    public boolean isEnabled(int position){
    	// Pager, section title and digg title rows cannot be selected. Posts, ad rows and link
    	// rows can.
    	return getItemViewType(position) != TYPE_PAGER && getItemViewType(position) != TYPE_SECTIONTITLE && getItemViewType(position) != TYPE_DIGGTITLE;
    }

    /**
     * Runs in two phases. The first builds and wires a new row only when none is recycled. The
     * second rebinds the row's content on every call, because a recycled row still shows its last
     * item.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
    	ViewHolder postHolder;
    	int type = getItemViewType(position);

        if (convertView == null) {
        	postHolder = new ViewHolder();
        	switch (type) {
	        	case TYPE_POST:
	        		convertView = inflater.inflate(R.layout.postrow, parent, false);

	        		postHolder.postAvatar = (ImageView) convertView.findViewById(R.id.postavatar);
	        		postHolder.postUsername = (TextView) convertView.findViewById(R.id.postusername);
	        		postHolder.postDate = (TextView) convertView.findViewById(R.id.postdate);
	        		postHolder.postUserTitle = (TextView) convertView.findViewById(R.id.postusertitle);
	        		postHolder.postNumPosts = (TextView) convertView.findViewById(R.id.postnumposts);
	        		postHolder.postTextLayout = (LinearLayout) convertView.findViewById(R.id.posttext);
	        		postHolder.postLikeText = (TextView) convertView.findViewById(R.id.liketext);

	        		postHolder.headerLayout = (LinearLayout) convertView.findViewById(R.id.headerbar);
	        		// The click handler reads headerHolder.row when the click happens, so it
	        		// targets whichever post was bound to this recycled row most recently.
	        		final ViewHolder headerHolder = postHolder;
	        		postHolder.headerLayout.setOnClickListener(new View.OnClickListener() {
	        			public void onClick(View v) {
	        			  Post p = (Post) getItem(headerHolder.row);
	        			  // Opens the context menu for the whole row, the header's parent, and
	        			  // then recolours the header from the post's selection flag.
	        			  activity.openContextMenu((View) v.getParent());
	        			  v.setBackgroundResource(Theme.getPostHeaderBackgroundColor(p.postSelected));
	        			}
	        		});
	        		break;

	        	case TYPE_SECTIONTITLE:
	        		convertView = inflater.inflate(R.layout.sectiontitlerow, parent, false);
                    // The header colour is applied only when the row is inflated. Color.parseColor
                    // throws IllegalArgumentException on a string it cannot parse.
                    if (DataManager.getInstance(mainApp).getHeaderColor() != null) {
                        convertView.setBackgroundColor(Color.parseColor(DataManager.getInstance(mainApp).getHeaderColor()));
                    }
	        		postHolder.sectionTitleText = (TextView) convertView.findViewById(R.id.sectiontitle);
	        		break;

	        	case TYPE_PAGER:
	        		convertView = inflater.inflate(R.layout.pager, parent, false);
	        		postHolder.pagerFirstPage = (ImageView) convertView.findViewById(R.id.pager_firstpage);
	        		// The pager buttons pass codes to onPagerClicked in this order: 0 first, 1
	        		// previous, 2 next, 3 last, 4 the page button.
	        		postHolder.pagerFirstPage.setOnClickListener(new View.OnClickListener() {
	        			  public void onClick(View v) {
	        			    ((ThreadViewActivity) v.getContext()).onPagerClicked(0);
	        			  }        			  
	        		});

	        		postHolder.pagerPrevPage = (ImageView) convertView.findViewById(R.id.pager_prevpage);
	        		postHolder.pagerPrevPage.setOnClickListener(new View.OnClickListener() {
	        			  public void onClick(View v) {
	        			    ((ThreadViewActivity) v.getContext()).onPagerClicked(1);
	        			  }        			  
	        		});

	        		postHolder.pagerNextPage = (ImageView) convertView.findViewById(R.id.pager_nextpage);
	        		postHolder.pagerNextPage.setOnClickListener(new View.OnClickListener() {
	        			  public void onClick(View v) {
	        			    ((ThreadViewActivity) v.getContext()).onPagerClicked(2);
	        			  }        			  
	        		});

	        		postHolder.pagerLastPage = (ImageView) convertView.findViewById(R.id.pager_lastpage);
	        		postHolder.pagerLastPage.setOnClickListener(new View.OnClickListener() {
	        			  public void onClick(View v) {
	        			    ((ThreadViewActivity) v.getContext()).onPagerClicked(3);
	        			  }        			  
	        		});

	        		postHolder.pagerTopText = (TextView) convertView.findViewById(R.id.pager_texttop);
	        		postHolder.pagerBottomText = (TextView) convertView.findViewById(R.id.pager_textbottom);
	        		postHolder.pagerButton = (Button) convertView.findViewById(R.id.pager_page);
	        		postHolder.pagerButton.setOnClickListener(new View.OnClickListener() {
	        			  public void onClick(View v) {
	        			    ((ThreadViewActivity) v.getContext()).onPagerClicked(4);
	        			  }        			  
	        		});
	        		break;

	        	case TYPE_ADROW:
	        		// The ad layout is chosen from the item at this position when the row is
	        		// inflated. The flags are checked as JumpTap, then AdMob, then DFP, and
	        		// anything else falls back to the web view layout.
	        		WebAd webAd = (WebAd) getItem(position);
	        		if (webAd.isJumpTap) {
	        			convertView = inflater.inflate(R.layout.jumptapadrow, parent, false);
	        			postHolder.jumpTapAdView = (LinearLayout) convertView;
	        		} else if (webAd.isAdMob) {
	        			convertView = inflater.inflate(R.layout.admobadrow, parent, false);
	        			postHolder.adMobAdView = (LinearLayout) convertView;
	        		} else if (webAd.isDfp) {
	        			convertView = inflater.inflate(R.layout.dfpadrow, parent, false);
	        			postHolder.dfpAdView = (LinearLayout) convertView;
	        		} else {
	        			convertView = inflater.inflate(R.layout.webadrow, parent, false);
	        			postHolder.webAdView = (WebView) convertView;
	        		}
	        		break;

	        	case TYPE_LINKROW:
	        		convertView = inflater.inflate(R.layout.linkrow, parent, false);
	        		postHolder.linkText = (TextView)convertView.findViewById(R.id.linktext);
	        		break;
	        		
	        	case TYPE_DIGGTITLE:
	        		convertView = inflater.inflate(R.layout.diggtitlerow, parent, false);
	        		postHolder.diggTitle = (TextView)convertView.findViewById(R.id.diggtitle);
	        		postHolder.diggImage = (ImageView)convertView.findViewById(R.id.diggimage);
	        		postHolder.diggImageText = (TextView)convertView.findViewById(R.id.diggimagetext);
	        }
        	// The holder is stored as the tag so the recycle branch can get it back.
        	convertView.setTag(postHolder);
        } else {
        	postHolder = (ViewHolder)convertView.getTag();
        }

        switch (type) {
	        case TYPE_POST:
	        	final Post post = (Post)getItem(position);
	        	// Selection is worked out again on every bind from the activity's selectedRows,
	        	// matched by postID.
	        	post.postSelected = activity.selectedRows.contains(post.postID);

	        	postHolder.row = position;
	        	// The thumbnail background stays in place behind the avatar while it loads.
	        	postHolder.postAvatar.setBackgroundResource(Theme.getThumbnailResource());
	        	if (post.postAvatar != null) {
		        	String cookieString = null;
		        	try {
		        		// Cookies for the avatar URL go with the image request. If the URI cannot
		        		// be parsed, the stack trace is printed and the load goes ahead with a
		        		// null cookie string.
		        		cookieString = mainApp.cookieStore.getCookieStringForURI(new URI(post.postAvatar));
		        	} catch (Exception e) {
		        		e.printStackTrace();
		        	}
		    		ImageLoader.BindResult result = imageLoader.bind(postHolder.postAvatar, post.postAvatar, new ImageLoader.Callback() {
		    			public void onImageError(ImageView view, String url, Throwable error) {
		    				view.setImageResource(R.drawable.noavatar);
		    			}
		    			public void onImageLoaded(ImageView view, String url) {}
		    		}, cookieString);
		    		// The noavatar image is used when the bind reports ERROR at once, and again by
		    		// onImageError if a later load fails.
		    		if (result == ImageLoader.BindResult.ERROR) {
		    			postHolder.postAvatar.setImageResource(R.drawable.noavatar);
		    		}
	        	} else {
	        		postHolder.postAvatar.setImageResource(R.drawable.noavatar);
	        	}
	        	// The listener is replaced on each bind so that it captures this row's post and
	        	// opens that poster's profile.
	        	postHolder.postAvatar.setOnClickListener(new View.OnClickListener() {
	        		public void onClick(View v) {
	        			ThreadViewActivity threadView = (ThreadViewActivity) v.getContext();
	        			Intent i = new Intent(threadView, ProfileActivity.class);
	        			i.putExtra("userID", post.postUserID);
	        			threadView.startActivity(i);
	        		}
	        	});
	        	if (post.postUsername != null) {
	        		postHolder.postUsername.setText(post.postUsername);
	        		postHolder.postUsername.setTextSize(Theme.getFontSize());
	        		// Bold applies whenever the branding option key is present, whatever its
	        		// value.
	        		if (Branding.options.get("FR_COLOR_THREADVIEW_USERNAME_BOLD") != null) {
	        			postHolder.postUsername.setTypeface(null, Typeface.BOLD);
	        		}
	        	}
	        	if (post.postDate != null) {
	        		postHolder.postDate.setText(post.postDate);
	        	}
	        	if (post.postUserTitle != null) {
	        		postHolder.postUserTitle.setText(post.postUserTitle);
	        	}
	        	if (post.postNumPosts != null) {
	        		// The numposts string is a MessageFormat pattern that takes the post count as
	        		// its argument.
	        		postHolder.postNumPosts.setText(MessageFormat.format(mainApp.getString(R.string.numposts), post.postNumPosts));
	        	}
	
	        	postHolder.headerLayout.setBackgroundResource(Theme.getPostHeaderBackgroundColor(post.postSelected));
	
	        	if (post.postText != null) {
	        		// Old content is cleared first, so a recycled row does not keep the previous
	        		// post's text views.
	        		postHolder.postTextLayout.removeAllViews();
	        		Parser parser = new Parser();
	        		try {
	        			// Every new Parser shares the one static HTMLSchema. A property error is
	        			// rethrown as an unchecked exception.
	        			parser.setProperty(Parser.schemaProperty, HtmlParser.schema);
	        		} catch (SAXNotRecognizedException e) {
	        			throw new RuntimeException(e);
	        		} catch (SAXNotSupportedException e) {
	        			throw new RuntimeException(e);
	        		}
	        		PostParser converter = new PostParser(mainApp, parser, imageLoader, frImages);
	        		converter.convert(post, postHolder.postTextLayout);
	        	}
	        	if (post.likesText != null) {
	        		postHolder.postLikeText.setVisibility(View.VISIBLE);
	        		// strip HTML tags from the likes text
	        		postHolder.postLikeText.setText(post.likesText.replaceAll("<[a-zA-Z\\/][^>]*>", ""));
	        	} else {
	        		postHolder.postLikeText.setVisibility(View.GONE);
	        	}
	
	        	break;
	
	        case TYPE_SECTIONTITLE:
	        	SectionTitle sectionTitle = (SectionTitle) getItem(position);
	        	if (sectionTitle.title != null) {
	        		postHolder.sectionTitleText.setText(sectionTitle.title);
	        		postHolder.sectionTitleText.setVisibility(View.VISIBLE);
	        	} else {
	        		postHolder.sectionTitleText.setVisibility(View.GONE);
	        	}
	        	break;
	        	
	        case TYPE_PAGER:
	        	Pager pager = (Pager) getItem(position);
	
	        	// Example: on page 1 of 1, all four arrows show their greyed-out drawables.
	        	if (currentPage == 1) {
	        		postHolder.pagerFirstPage.setImageResource(R.drawable.pager_firstpageoff);
	        		postHolder.pagerPrevPage.setImageResource(R.drawable.pager_prevpageoff);
	        	} else {
	        		postHolder.pagerFirstPage.setImageResource(R.drawable.pager_firstpage);
	        		postHolder.pagerPrevPage.setImageResource(R.drawable.pager_prevpage);
	        	}
	        	if (currentPage == numPages) {
	        		postHolder.pagerNextPage.setImageResource(R.drawable.pager_nextpageoff);
	        		postHolder.pagerLastPage.setImageResource(R.drawable.pager_lastpageoff);
	        	} else {
	        		postHolder.pagerNextPage.setImageResource(R.drawable.pager_nextpage);
	        		postHolder.pagerLastPage.setImageResource(R.drawable.pager_lastpage);
	        	}
	
	        	String text = MessageFormat.format(mainApp.getString(R.string.youareonpage),
	        			currentPage, numPages);
                String backgroundColor = DataManager.getInstance(mainApp).getHeaderColor();

	        	// Only one of the two text views is visible, depending on textTop. The header
	        	// colour is set on that one only.
	        	if (pager.textTop) {
                    if (backgroundColor != null) {
                        postHolder.pagerTopText.setBackgroundColor(Color.parseColor(backgroundColor));
                    }

	        		postHolder.pagerTopText.setVisibility(View.VISIBLE);
	        		postHolder.pagerTopText.setText(text);

	        		postHolder.pagerBottomText.setVisibility(View.GONE);
	        	} else {
                    if (backgroundColor != null) {
                        postHolder.pagerBottomText.setBackgroundColor(Color.parseColor(backgroundColor));
                    }

	        		postHolder.pagerTopText.setVisibility(View.GONE);

	        		postHolder.pagerBottomText.setText(text);
	        		postHolder.pagerBottomText.setVisibility(View.VISIBLE);
	        	}
	        	break;
	        	
	        case TYPE_ADROW:
	        	WebAd webAd = (WebAd) getItem(position);
	        	if (webAd.isJumpTap) {
		        	// The JumpTap IDs come from the branding options. If building the ad view
		        	// throws, the stack trace is printed and the container keeps whatever it
		        	// already held, because removeAllViews is never reached.
		        	JtAdWidgetSettings s = JtAdWidgetSettingsFactory.createWidgetSettings();
		   
		        	s.setPublisherId((String)Branding.options.get("FR_JUMPTAP_PUBLISHER_ID"));
		        	s.setSiteId((String)Branding.options.get("FR_JUMPTAP_SITE_ID"));
		        	s.setSpotId((String)Branding.options.get("FR_JUMPTAP_ADSPOT"));
		        	
		        	try {
		        		JtAdView adView = new JtAdView(activity, s);
		        		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
		        				LinearLayout.LayoutParams.WRAP_CONTENT,
		        				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		        		postHolder.jumpTapAdView.removeAllViews();
		        		postHolder.jumpTapAdView.addView(adView, lp);
		        	} catch (Exception e) {
		        		e.printStackTrace();
		        	}
	        	} else if (webAd.isAdMob) {
	        		// Old ad views are dropped first, so a recycled row never stacks ads.
	        		postHolder.adMobAdView.removeAllViews();
	        		// A new AdView and a new request are made on every bind of this row.
	        		AdView adView = new AdView(activity, AdSize.BANNER, DataManager.getInstance(mainApp).getAdMobPublisherID());
	        		postHolder.adMobAdView.addView(adView);

	        		AdRequest request = new AdRequest();
	        		adView.loadAd(request);
	        	} else if (webAd.isDfp) {
	        		if (postHolder.dfpAdView.getChildCount() > 0) {
	        			postHolder.dfpAdView.removeAllViews();
	        		}
	        		// Unit IDs depend on the slot. Example: a middle ad with dfpMidPosition 2 uses
	        		// "50H_MID2" for the short view and "250H_MID2" for the tall one. Top and
	        		// bottom rows use "TOP" and "BOTTOM".
	        		String adUnitShort;
	        		if (webAd.isDfpTop) {
	        			adUnitShort = WebAd.getDfpAdUnitId(mainApp, "TOP");
	        		} else {
	        			adUnitShort = WebAd.getDfpAdUnitId(mainApp, "50H_MID" + webAd.dfpMidPosition);
	        		}
	        		String adUnitTall;
	        		if (webAd.isDfpBottom) {
	        			adUnitTall = WebAd.getDfpAdUnitId(mainApp, "BOTTOM");
	        		} else {
	        			adUnitTall = WebAd.getDfpAdUnitId(mainApp, "250H_MID" + webAd.dfpMidPosition);
	        		}
	        		// Both views are built on every bind, but only the ones the flags select are
	        		// added and loaded.
	        		DfpAdView adViewShort = new DfpAdView (activity, adShort, adUnitShort);
	        		adViewShort.setLayoutParams(new LinearLayout.LayoutParams(
	        					LinearLayout.LayoutParams.FILL_PARENT,
	        					mainApp.dipToPixels(50)));
	        		DfpAdView adViewTall = new DfpAdView (activity, adTall, adUnitTall);
	        		adViewTall.setLayoutParams(new LinearLayout.LayoutParams(
	        					LinearLayout.LayoutParams.FILL_PARENT,
	        					mainApp.dipToPixels(250)));
	        		// Middle ads start hidden. MidAdListener shows each one only once its ad
	        		// arrives, so an empty middle slot takes up no space.
	        		if (webAd.isDfpMid) {
	        			adViewShort.setVisibility(View.GONE);
	        			adViewTall.setVisibility(View.GONE);
	        			adViewShort.setAdListener(new MidAdListener(adViewShort));
	        			adViewTall.setAdListener(new MidAdListener(adViewTall));
	        		}

	        		DfpExtras extras;
	        		// The short view serves top and middle rows, and the tall view serves bottom
	        		// and middle rows, so a middle row carries both. Each request gets its own
	        		// ParcelableDfpExtras built from webAd.dfpExtras, with the criteria for its
	        		// slot added.
	        		if (webAd.isDfpTop || webAd.isDfpMid) {
	        			postHolder.dfpAdView.addView(adViewShort);

		        		AdRequest adRequest = new AdRequest();
	        			extras = new ParcelableDfpExtras(webAd.dfpExtras);
	        			if (webAd.isDfpTop) {
	        				WebAd.addDfpExtraCriteria(extras, "TOP");
	        			} else {
	        				WebAd.addDfpExtraCriteria(extras, "50H_MID" + webAd.dfpMidPosition);
	        			}
				    	adRequest.setNetworkExtras(extras);
	        			adViewShort.loadAd(adRequest);
	        		}
	        		if (webAd.isDfpBottom || webAd.isDfpMid) {
	        			postHolder.dfpAdView.addView(adViewTall);

		        		AdRequest adRequest = new AdRequest();
	        			extras = new ParcelableDfpExtras(webAd.dfpExtras);
	        			if (webAd.isDfpBottom) {
		        			WebAd.addDfpExtraCriteria(extras, "BOTTOM");
	        			} else {
	        				WebAd.addDfpExtraCriteria(extras, "250H_MID" + webAd.dfpMidPosition);
	        			}
				    	adRequest.setNetworkExtras(extras);
	        			adViewTall.loadAd(adRequest);
	        		}
	        	} else {
	        		// The web ad page is loaded from the forum's base URL, with webAd.location as
	        		// the p parameter.
	        		postHolder.webAdView.getSettings().setJavaScriptEnabled(true);
	        		postHolder.webAdView.loadUrl(mainApp.getForumData().get("forumURL") + "/forumrunner/ad.php?p=" + webAd.location);
	        	}
	        	break;
	        	
	        case TYPE_LINKROW:
	        	// Link rows always show the viewpoll string, and the item itself is not read.
	        	postHolder.linkText.setText(mainApp.getString(R.string.viewpoll));
	        	break;
	        	
	        case TYPE_DIGGTITLE:
	        	final DiggTitle dt = (DiggTitle)getItem(position);
	        	postHolder.diggTitle.setText(dt.title);
	        	// Singular only for exactly 1. Example: a count of 0 or 5 shows "0 votes" or "5
	        	// votes".
	        	if (dt.diggCount == 1) {
	        		postHolder.diggImageText.setText("1 " + mainApp.getString(R.string.vote));
	        	} else {
	        		postHolder.diggImageText.setText(String.valueOf(dt.diggCount) + " " + mainApp.getString(R.string.votes));
	        	}
	        	final ViewHolder diggHolder = postHolder;
	        	// The vote click handler is attached only while the user has not voted; a recycled
	        	// image view of a voted row loses the listener of an earlier row.
	        	postHolder.diggImage.setOnClickListener(null);
	        	if (!dt.hasDigged) {
		        	// The thread ID is kept on the image view, and the click reads it back through
		        	// v.getTag(). The request therefore uses the thread bound to this view at the
		        	// moment of the click.
		        	postHolder.diggImage.setTag(dt.threadID);
		        	postHolder.diggImage.setOnClickListener(new View.OnClickListener() {
		      			  public void onClick(View v) {
		      				  // The Handler is created inside onClick, on the UI thread, so
		      				  // handleMessage runs there. Only message code 2 is handled, and any
		      				  // other code is ignored.
		      				  HttpConnection request = new HttpConnection(new Handler() {
									public void handleMessage(Message message) {
							  			switch (message.what) {
							  			// request succeeded
							  			case 2:
							  				try {
							  					JSONObject json = new JSONObject((String) message.obj);
							  					// A response without data.diggs changes nothing.
							  					// Otherwise every digg title item in the list gets
							  					// the new count and is marked as voted, so the next
							  					// bind leaves no vote listener on it.
							  					if (json.has("data") && json.getJSONObject("data").has("diggs")) {
							  						int diggCount = json.getJSONObject("data").optInt("diggs", 0);
							  						for (int i = 0; i < getCount(); i++) {
							  							if (getItemViewType(i) == TYPE_DIGGTITLE) {
							  								DiggTitle d = (DiggTitle)getItem(i);
							  								d.diggCount = diggCount;
							  								d.hasDigged = true;
							  						    if (d.diggCount == 1) {
							  						    	// The text written here goes to the holder captured
							  						    	// when this listener was bound.
							  						    	diggHolder.diggImageText.setText("1 " + mainApp.getString(R.string.vote));
							  						    } else {
							  						    	diggHolder.diggImageText.setText(String.valueOf(d.diggCount) + " " + mainApp.getString(R.string.votes));
							  						    }
							  							}
								  						}
							  					}
							  				} catch (Exception e) {
							  					e.printStackTrace();
							  				}
							  				break;
							  			}
									}

		      				  }, mainApp.cookieStore);
		      				  // The vote is posted to the forum's request.php with the cookie
		      				  // store the HttpConnection was given.
		      				  request.addParam("cmd", "digg_topic");
		      				  request.addParam("threadid", String.valueOf(v.getTag()));
		      				  request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");

		      			  }
		        	});
	        	}
	        	break;
        }

    	return convertView;
    }

    /**
     * Posts get no set entry; being missing from every set is what makes getItemViewType return
     * TYPE_POST.
     */
    public void addPost(Post item) {
    	listData.add(item);
    	notifyDataSetChanged();
    }

    public void addSectionTitle(SectionTitle item) {
    	listData.add(item);
    	// The new item's index is size - 1, taken after the add. The same holds in the other add
    	// methods.
    	sectionTitleSet.add(listData.size() -1);
    	notifyDataSetChanged();
    }

    public void addPager (Pager item) {
    	listData.add(item);
    	pagerSet.add(listData.size() -1);
    	notifyDataSetChanged();
    }

    public void addWebAd (WebAd item) {
    	listData.add(item);
    	webAdSet.add(listData.size() -1);
    	notifyDataSetChanged();
    }

    public void addLinkRow (LinkRow item) {
    	listData.add(item);
    	linkRowSet.add(listData.size() -1);
    	notifyDataSetChanged();
    }

    public void addDiggTitle (DiggTitle item) {
    	listData.add(item);
    	diggTitleSet.add(listData.size() -1);
    	notifyDataSetChanged();
    }

    /**
     * Dispatches on the item's runtime class. An object of any other class is silently ignored.
     */
    public void add(Object item) {
    	if (item instanceof Post) {
    		addPost((Post)item);
    	} else if (item instanceof SectionTitle) {
    		addSectionTitle((SectionTitle)item);
    	} else if (item instanceof Pager) {
    		addPager((Pager)item);
    	} else if (item instanceof WebAd) {
    		addWebAd((WebAd)item);
    	} else if (item instanceof LinkRow) {
    		addLinkRow((LinkRow)item);
    	} else if (item instanceof DiggTitle) {
    		addDiggTitle((DiggTitle)item);
    	}
    }

    /**
     * Example: with sectionTitleSet {2} and pagerSet {5}, remove(2) drops 2, removes the list
     * item, and then moves 5 to 4. Posts fall through the switch because they have no set entry.
     */
    public void remove(int position) {
    	switch (getItemViewType(position)) {
			case TYPE_SECTIONTITLE: sectionTitleSet.remove(position); break;
			case TYPE_PAGER: pagerSet.remove(position); break;
			case TYPE_ADROW: webAdSet.remove(position); break;
			case TYPE_LINKROW: linkRowSet.remove(position); break;
			case TYPE_DIGGTITLE: diggTitleSet.remove(position); break;
    	}
    	listData.remove(position);
    	for (TreeSet<Number> set : new TreeSet[] {sectionTitleSet, pagerSet, webAdSet, linkRowSet, diggTitleSet}) {
    		// Indices above position are copied out before the set is changed. They are shifted in
    		// ascending order, so each target index - 1 is already free: it is either the removed
    		// position or an index that was just moved down.
    		for (Number index : new ArrayList<Number>(set.tailSet(position, false))) {
    			set.remove(index);
    			set.add(index.intValue() - 1);
    		}
    	}
    	notifyDataSetChanged();
    }
    
    public void removeLast() {
    	// Does nothing on an empty list.
    	if (listData.size() > 0) {
    		int last = listData.size() - 1;
    		remove(last);
    	}
    }

    public void removeAll() {
    	// Empties the list one item at a time from the end, and each removal calls
    	// notifyDataSetChanged.
    	while (listData.size() > 0) {
    		removeLast();
    	}
    }

    /**
     * Holds one HTMLSchema that every parser built in getView shares. It is created when the class
     * is first used.
     */
    private static class HtmlParser {
        private static final HTMLSchema schema = new HTMLSchema();
    }
    
    /**
     * Controls the visibility of the DFP view it was built with: the view is shown when an ad
     * arrives and hidden when the request fails. The other callbacks do nothing.
     */
    private static class MidAdListener implements AdListener {
    	private View me;
    	
    	public MidAdListener (View me) {
    		this.me = me;
    	}
    	
    	public void onDismissScreen(Ad ad) {
    	}

    	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
    		me.setVisibility(View.GONE);
    	}

    	public void onLeaveApplication(Ad ad) {    		
    	}

    	public void onPresentScreen(Ad ad) {
    	}

    	public void onReceiveAd(Ad ad) {
    		me.setVisibility(View.VISIBLE);
    	}
    }
}

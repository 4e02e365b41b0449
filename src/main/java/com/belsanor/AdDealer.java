package com.belsanor;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.belsanor.aditem.AdItem;
import com.belsanor.api.AddienceApi;
import com.belsanor.api.InvalidApiKeyException;
import com.belsanor.util.TheUncaughtExceptionHandler;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class handles downloading new Ad Items according to the cache behaviors
 * specified in them and notifies the registered client that there's a new Ad
 * Item available. If a Subscriber asks for a new Ad before the current one is
 * valid, the current one is delivered
 * 
 * 
 */
public final class AdDealer {

  // Nested Classes
  private interface FollowUpFunction {
    void fun();
  }

  // Class Variables

  private static final AdDealer instance = new AdDealer();

  // Instance Variables
  private AdItem adItem = null;
  private final Object adItemLock = new Object();
  private final HashMap<String, AdSubscriber> subscribers = new HashMap<String, AdSubscriber>();
  private final Object subscriberLock = new Object();
  private int nextSubscriberId = 0;
  private Timer followUpTimer = null;
  private FollowUpFunction followUp = null;
  private boolean performClickFollowUp = false;

  // Class Constructor
  /**
   * Default private constructor
   */
  private AdDealer() {
    super();
  }

  // Getters & Setters
  /**
   * @return the instance
   */
  public static final AdDealer getInstance() {
    return instance;
  }

  // Methods
  public final String subscribe(final AdSubscriber subscriber) {
    if (subscriber == null) {
      throw new NullPointerException("subscriber is <null>");
    }
    StringBuilder subscriberId = new StringBuilder();
    // Three random characters in the range 0 to 127 come before the counter. The counter alone
    // keeps ids unique, even if the random parts repeat.
    subscriberId.append((char) (Math.random() * 128));
    subscriberId.append((char) (Math.random() * 128));
    subscriberId.append((char) (Math.random() * 128));

    // The counter is only read and advanced under subscriberLock, so two concurrent subscribes
    // never get the same number.
    synchronized (this.subscriberLock) {
      subscriberId.append(String.valueOf(this.nextSubscriberId++));
      this.subscribers.put(subscriberId.toString(), subscriber);
    }
    adItemRequestHandler.sendMessage(Message
        .obtain(adItemRequestHandler, MSGWHAT_DELIVERADTOSUBSCRIBER, subscriber));
    return subscriberId.toString();
  }

  public final String unsubscribe(final String subscriberId) {
    if (subscriberId == null) {
      throw new NullPointerException("subscriber id is <null>");
    }
    synchronized (this.subscriberLock) {
      this.subscribers.remove(subscriberId);
    }
    return subscriberId;
  }

  /**
   * returns null if a ad is not cached (and starts loading one), otherwise
   * returns the current Ad. If the current ad was clicked, its follow up is
   * performed (either a new Ad is loaded, or nothing is shown)
   * 
   * @param context
   * @return AdItem or null
   */
  public final synchronized AdItem getAd(final Context context) {
    // With no cached ad, a download starts and null comes back. The ad reaches subscribers later
    // through onAdItemReceived.
    if (this.adItem == null) {
      this.loadAd(context);
      return null;
    }
    // A click's follow-up is used once, on the next getAd. Cancelling the timer first keeps the
    // TTL follow-up from also running for the same ad.
    if (this.performClickFollowUp) {
      this.performClickFollowUp = false;
      this.killFollowUpTimer();
      if (followUp != null) {
        this.followUp.fun();
        this.followUp = null;
      }
    }
    return this.adItem;
  }

  private static volatile boolean isCurrentlyDownloading = false;

  private final synchronized void loadAd(final Context context) {
    // This static flag allows only one download at a time. Calls made while one is running are
    // dropped, not queued.
    if (isCurrentlyDownloading) {
      // There seem to be an asynchronous call already happening
      return;
    }
    Context myContext;
    if (context != null) {
      myContext = context;
    } else {
      // With no context given, such as a follow-up reload, the first subscriber that returns a
      // non-null context is used. With no subscribers, or none with a context, nothing is loaded.
      Context foundContext = null;
      // Try to find a valid context
      synchronized (this.subscriberLock) {
        if (!this.subscribers.isEmpty()) {
          for (String subscriberId : this.subscribers.keySet()) {
            foundContext = this.subscribers.get(subscriberId).provideContext();
            if (foundContext != null) {
              break;
            }
          }
        }
      }
      myContext = foundContext;
    }
    if (myContext == null) {
      // No context provided for ad download
      return;
    }
    isCurrentlyDownloading = true;
    Thread thread = new Thread(new Runnable() {
      @Override
      public final void run() {
        // Get Response Data
        try {
          AdItem adItem = AddienceApi.downloadAdItem(myContext, false);
          if (adItem != null) {
            adItemRequestHandler.sendMessage(Message.obtain(adItemRequestHandler, MSGWHAT_RESPONSERECEIVED,
                adItem));
          } else {
            adItemRequestHandler.sendMessage(Message.obtain(adItemRequestHandler, MSGWHAT_REQUESTFAILED));
          }
        } catch (InvalidApiKeyException e) {
          adItemRequestHandler.sendMessage(Message.obtain(adItemRequestHandler, MSGWHAT_REQUESTFAILED));
        } finally {
          // The flag is cleared in finally, so a thrown exception cannot block all later
          // downloads.
          AdDealer.isCurrentlyDownloading = false;
        }
      }
    });
    thread.setName("AdRequest");
    thread.setUncaughtExceptionHandler(new TheUncaughtExceptionHandler());
    thread.start();
  }

  /**
   * The no-argument Handler binds to the looper of the thread that created the singleton.
   * Subscriber callbacks run there, not on the download thread.
   */
  private final Handler adItemRequestHandler = new Handler() {
    @Override
    public final void handleMessage(final Message msg) {
      switch (msg.what) {
        case MSGWHAT_RESPONSERECEIVED:
          AdItem newAdItem = null;
          if (msg.obj != null) {
            newAdItem = (AdItem) msg.obj;
            setAdItem(newAdItem);
          }
          synchronized (subscriberLock) {
            if (!subscribers.isEmpty()) {
              for (String subscriberId : subscribers.keySet()) {
                if (newAdItem == null) {
                  subscribers.get(subscriberId).onAdRequestFailed();
                } else {
                  subscribers.get(subscriberId).onAdItemReceived(newAdItem);
                }
              }
            }
          }
          break;
        case MSGWHAT_REQUESTFAILED:
          // Clearing the cached ad makes the next getAd start a new download.
          setAdItem(null);
          synchronized (subscriberLock) {
            if (!subscribers.isEmpty()) {
              for (String subscriberId : subscribers.keySet()) {
                subscribers.get(subscriberId).onAdRequestFailed();
              }
            }
          }
          break;
        default:
          break;
      }
    }
  };
  private static final int MSGWHAT_RESPONSERECEIVED = 10;
  private static final int MSGWHAT_REQUESTFAILED = 20;
  private static final int MSGWHAT_DELIVERADTOSUBSCRIBER = 30;

  private final synchronized void setAdItem(final AdItem adItem) {
    synchronized (adItemLock) {
      this.adItem = adItem;
    }
    // Any click or timer follow-up from the previous ad is discarded before the new one's is
    // installed.
    performClickFollowUp = false;
    killFollowUpTimer();
    followUp = null;
    if (adItem == null) {
      return;
    }
    // Fix the final variable
    final int followUpAction = adItem.getFollowUp();
    this.followUp = new FollowUpFunction() {
      public final void fun() {
        switch (followUpAction) {
          case AdItem.FOLLOWUP_NEWAD:
            // Load a new ad
            loadAd(null);
            break;
          case AdItem.FOLLOWUP_DISMISSANDQUIT:
            // Hide the current ad
            adItemRequestHandler.sendMessage(Message.obtain(adItemRequestHandler, MSGWHAT_REQUESTFAILED));
            break;
          default:
            break;
        }
      }
    };
    // Set follow up timer, unless the ad persists (FOLLOWUP_NOTHING)
    if ((adItem.getTtl() > 0) && (adItem.getFollowUp() != AdItem.FOLLOWUP_NOTHING)) {
      // The timer runs under the dealer's lock and only the follow-up of its own ad, so a new ad
      // or a click's follow-up can't be wiped or run twice.
      final FollowUpFunction ttlFollowUp = this.followUp;
      this.followUpTimer = new Timer("AdItemTtlFollowUp");
      this.followUpTimer.schedule(new TimerTask() {
        public void run() {
          synchronized (AdDealer.this) {
            if (followUp == ttlFollowUp) {
              followUp.fun();
              followUp = null;
            }
          }
        }
      }, adItem.getTtl() * 1000L);
    }
  }

  protected final synchronized void clicked() {
    this.performClickFollowUp = true;
  }

  private final void killFollowUpTimer() {
    if (this.followUpTimer != null) {
      this.followUpTimer.purge();
      this.followUpTimer.cancel();
      this.followUpTimer = null;
    }
  }

  public interface AdSubscriber {
    void onAdItemReceived(final AdItem adItem);

    void onAdRequestFailed();

    /**
     * May return null; loadAd then tries the next subscriber.
     */
    Context provideContext();
  }

}

/*
 * Keeps, for each post-ad session key, the list of images for an ad, uploads newly picked images
 * and reports when every image has a server id. getInstance hands out one manager per key through
 * weak references, so a manager lives only while some caller holds it. Images enter either already
 * carrying an id (addImagesFromAd, addImageUrl) or without one (uploadImage, where the id is set
 * when the upload response arrives). Each image that has an id is pushed into a replaying subject,
 * and uploadAll watches that subject until every image in the list has appeared. Each add and each
 * removal also fires changeSubject, and removeImage cancels any pending upload tracked for that
 * image.
 */
package se.bratato.activity.postedit;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.efritin.R;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.subjects.PublishSubject;
import rx.subjects.ReplaySubject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.bratato.BratatoApplication;
import se.bratato.api.ApiWrapper;
import se.bratato.api.error.ErrorHandler;
import se.bratato.api.models.response.SimpleAd;
import se.bratato.api.models.response.UploadImage;
import se.bratato.attachments.UriImage;
import se.bratato.imageurl.ImageUrlBuilder;
import se.bratato.imageurl.ImageUsage;
import se.bratato.models.AdImage;
import se.bratato.notify.Notification;

/**
 * Maintain a shared state of the images in the app while posting, editing, etc.
 * of classified ads.
 */
public class PostAdImageManager {

    /**
     * Only weak references are stored, so the map does not keep managers alive. Once no caller
     * references a manager, get() returns null and the next getInstance for that key builds a
     * fresh one. Cleared entries stay in the map until the same key is put again.
     */
    private final static HashMap<String, WeakReference<PostAdImageManager>> instances = new HashMap<>();

    /**
     * Replays every image that has received an id to each new subscriber, including images emitted
     * before that subscriber arrived. This lets uploadAll, called late, still count images that
     * finished earlier. Images removed later are replayed as well, so uploadAll filters them out.
     */
    private final ReplaySubject<AdImage> imageSubject = ReplaySubject.create();

    /**
     * Emits null; only the fact that the images list changed matters to observers.
     */
    private final PublishSubject<Void> changeSubject = PublishSubject.create();

    /**
     * Pending upload subscriptions keyed by image, used by removeImage to cancel an upload that is
     * still running.
     */
    private final Map<AdImage, Subscription> uploads = new HashMap<>();

    /**
     * Ordered list of current images; uploadAll reports ids in this order. getImages returns this
     * same list object, so callers see later changes.
     */
    private final List<AdImage> images = new ArrayList<AdImage>();
    
    private PostAdImageManager() {
    }

    /**
     * Get the {@link PostAdImageManager} for a key, creating a new one if none is held.
     * 
     * @param key Id of the current post-ad session.
     * @param reinit True to initialize a new instance, false to reuse the existing.
     * @return Instance of {@link PostAdImageManager}.
     */
    public static PostAdImageManager getInstance(String key, boolean reinit) {
        PostAdImageManager manager = null;
        
        // With reinit the old entry is dropped, so a new manager is created even if the previous
        // one is still referenced elsewhere. That older manager keeps working but is no longer
        // returned for the key. Example: two getInstance("a", false) calls return the same object
        // while it is held, but getInstance("a", true) returns a new one.
        if (reinit) {
            instances.remove(key);
        } else {
            WeakReference<PostAdImageManager> managerRef = instances.get(key);
            if (managerRef != null) {
                manager = managerRef.get();
            }
        }
        
        if (manager == null) {
            manager = new PostAdImageManager();
            instances.put(key, new WeakReference<>(manager));
        }
        
        return manager;
    }
    
    /**
     * Observe changes to the PostAdImageManagers internal list of images. Will emit
     * an event when an image has been added or removed.
     * @return Observable.
     */
    public Observable<Void> observeChanges() {
        return changeSubject.asObservable();
    }

    /**
     * Wait for all images to get an id and return the list of image IDs. The Observable
     * will emit once when ALL images have completed their upload.
     * 
     * @return Observable.
     */
    public Observable<List<String>> uploadAll() {
        // A ReplaySubject delivers the id list even when it is emitted before the caller
        // subscribes. This happens for an empty list, and also when every image already has an id,
        // since imageSubject then replays them synchronously inside the subscribe call below.
        final ReplaySubject<List<String>> subject = ReplaySubject.create();
        
        final Subscription subscription = imageSubject.subscribe(new Action1<AdImage>() {
            private final List<AdImage> collected = new ArrayList<>();

            @Override
            public void call(AdImage t) {
                onImageCompleted(t);
            }
            
            public void onImageCompleted(AdImage image) {
                // Images that are no longer in the list are ignored; imageSubject still replays
                // removed images.
                if (!images.contains(image)) {
                    return;
                }
                collected.add(image);
                // retainAll drops collected images that were removed while waiting, so the size
                // comparison stays correct. Example: the list holds A, B and C; A and B arrive,
                // then B is removed; when C arrives, collected becomes A, C, which matches the
                // list size of 2, so the ids of A and C are emitted.
                collected.retainAll(images);
                if (collected.size() == images.size()) {
                    List<String> ids = new ArrayList<>();
                    for (AdImage img : images) {
                        ids.add(img.getId());
                    }
                    // Only the first complete set is reported, because the subject completes here;
                    // images added afterwards do not reach this observable.
                    subject.onNext(ids);
                    subject.onCompleted();
                } 
            }
        }, new ErrorHandler());

        // Unsubscribing from the returned observable also ends the subscription to imageSubject.
        final Observable<List<String>> result = subject.doOnUnsubscribe(new Action0() {
            @Override
            public void call() {
                subscription.unsubscribe();
            }
        });
        
        // With no images, the callback above never finds a matching image, so the empty result has
        // to be emitted here directly.
        if (images.isEmpty()) {
            // Special case if there are no images...
            subject.onNext(new ArrayList<String>());
            subject.onCompleted();
        }
        
        return result;
    }
    
    public List<AdImage> getImages() {
        return images;
    }
    
    /**
     * Removing an image also notifies observers and unsubscribes its upload, so onUploaded never
     * runs for it. The change event fires even if the image was not in the list.
     */
    public void removeImage(AdImage image) {
        images.remove(image);
        changeSubject.onNext(null);
        
        Subscription upload = uploads.remove(image);
        if (upload != null) {
            upload.unsubscribe();
        }
    }
    
    /**
     * Adds the images of an existing ad.
     * @param simpleAdImages Images of the ad.
     */
    public void addImagesFromAd(SimpleAd.Images simpleAdImages) {
        // Each id becomes an image whose URL is built from the ad's base URI and the id. Because
        // the image already has its id, it goes straight into imageSubject and counts as complete
        // for uploadAll. The change event fires once after the loop, not once per image.
        for (String id : simpleAdImages.getIds()) {
            AdImage image = new AdImage(ImageUrlBuilder.of(simpleAdImages.getBaseUri(), id)
                    .setFitted(false)
                    .build(ImageUsage.LIST));

            image.setId(id);
            images.add(image);
            imageSubject.onNext(image);
        }
        
        changeSubject.onNext(null);
    }
    
    /**
     * Same path as addImagesFromAd for a single image given by a URL and an id.
     */
    public void addImageUrl(String imageUrl, String id) {
        AdImage image = new AdImage(ImageUrlBuilder.of(imageUrl, id)
                .setFitted(false)
                .build(ImageUsage.LIST));

        image.setId(id);
        images.add(image);
        imageSubject.onNext(image);
        
        changeSubject.onNext(null);
    }

    /**
     * Add the given image to the ad and upload it.
     * 
     * @param image Image to upload.
     */
    public void uploadImage(final AdImage image) {
        // The image is listed and announced before its upload starts, so uploadAll waits for it.
        // Its id is set only once the server responds.
        this.images.add(image);

        changeSubject.onNext(null);

        /* First create an Observable for the actual HTTP call */
        Observable<UploadImage> uploadObservable = Observable.<UploadImage>create(new Observable.OnSubscribe<UploadImage>() {
            @Override
            public void call(Subscriber<? super UploadImage> g) {
                loadAndUpload(g);
            }
            
            public void loadAndUpload(final Subscriber<? super UploadImage> subscriber) {

                // The image is read from its URI with a size limit chosen from the current
                // network. The API upload is chained inside this load, so one subscriber sees
                // either the upload result or an error from either step.
                UriImage.loadLimited(image.getUri(), BratatoApplication.appContext, networkUploadLimit())
                    .subscribe(new Action1<UriImage>() {
                        @Override
                        public void call(UriImage image) {
                            onImageLoaded(image);
                        }
                        
                        public void onImageLoaded(UriImage uriImage) {
                            byte[] imageData = uriImage.getData();
                            // No data becomes an ImageUploadException, which the error handler
                            // below turns into the generic upload error message.
                            if (imageData == null) {
                                subscriber.onError(new ImageUploadException());
                            } else {
                                // Set up a real upload observable
                                final Subscription upload = ApiWrapper.uploadImage(imageData,
                                        uriImage.getName(),
                                        uriImage.getMimeType()).subscribe(subscriber);
                                
                                // Wrap upload observable in a subscription to be able to unsubscribe upload from outside
                                subscriber.add(new Subscription() {
                                    @Override
                                    public void unsubscribe() {
                                        upload.unsubscribe();
                                    }

                                    @Override
                                    public boolean isUnsubscribed() {
                                        return upload.isUnsubscribed();
                                    }
                                });
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable t) {
                            onLoadFailed(t);
                        }
                        
                        public void onLoadFailed(Throwable throwable) {
                            // Pass the error on to the subscriber
                            subscriber.onError(throwable);
                        }
                    });
            }
        });
        
        /* Now subscribe and emit the image once it has its uploaded id */
        Subscription upload = uploadObservable.subscribe(new Action1<UploadImage>() {
            @Override
            public void call(UploadImage t) {
                onUploaded(t);
            }
            
            public void onUploaded(UploadImage result) {
                // The server id is set on the same AdImage object held in images, then emitted so
                // that uploadAll can count it.
                image.setId(result.getImage().getId());
                imageSubject.onNext(image);
            }
        }, new ErrorHandler() {
            @Override
            public void call(Throwable t) {
                // Always remove the image from the carousel on error.
                removeImage(image);
                
                // An ImageUploadException builds the generic upload error notification without
                // reaching the base handler; every other error is passed to the base ErrorHandler.
                if (t instanceof ImageUploadException) {
                    new Notification(BratatoApplication.appContext)
                        .setMessageRes(R.string.photo_upload_notification_error);
                    
                } else {
                    super.call(t);
                }
            }
            
            @Override
            protected void onCode(int code) {
                // A 413 status gets the too-large message, 426 and 0 fall back to the base
                // handling, and every other code gets the generic upload error message.
                switch (code) {
                case 413:
                    new Notification(BratatoApplication.appContext)
                        .setMessageRes(R.string.photo_upload_notification_error_to_large_server);
                    break;
                case 426:
                    super.onCode(code);
                    break;
                case 0:
                    super.onCode(code);
                    break;
                default:
                    new Notification(BratatoApplication.appContext)
                        .setMessageRes(R.string.photo_upload_notification_error);
                }
            }
        });
        
        /* Keep track of uploads */
        
        uploads.put(image, upload);
    }

    /**
     * Chooses the byte limit passed to UriImage.loadLimited. Wi-Fi gets 300 KB, mobile gets 100 to
     * 300 KB depending on subtype, and any other network or no active network gets 200 KB.
     * Example: LTE gives 300 * 1024 = 307200 bytes, and EDGE gives 102400.
     */
    private int networkUploadLimit() {
        final int maximumSize;
        ConnectivityManager connectivityManager = (ConnectivityManager)
                BratatoApplication.appContext.getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // -1 stands for no active network and matches neither type, so it falls to 200 KB. This
        // also means getSubtype is reached only when activeNetworkInfo is non-null.
        int networkType = activeNetworkInfo != null ? activeNetworkInfo.getType() : -1;
        if (networkType == ConnectivityManager.TYPE_MOBILE) {
            switch (activeNetworkInfo.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    maximumSize = 100 * 1024;
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    maximumSize = 100 * 1024;
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    maximumSize = 100 * 1024;
                    break;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    maximumSize = 100 * 1024;
                    break;
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    maximumSize = 200 * 1024;
                    break;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    maximumSize = 300 * 1024;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    maximumSize = 200 * 1024;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    maximumSize = 200 * 1024;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    maximumSize = 100 * 1024;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    maximumSize = 200 * 1024;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    maximumSize = 300 * 1024;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    maximumSize = 100 * 1024;
                    break;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    maximumSize = 100 * 1024;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    maximumSize = 300 * 1024;
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    maximumSize = 300 * 1024;
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    maximumSize = 200 * 1024;
                    break;
                // Mobile subtypes not listed above get the middle limit of 200 KB.
                default:
                    maximumSize = 200 * 1024;
            }
        } else if (networkType == ConnectivityManager.TYPE_WIFI) {
            maximumSize = 300 * 1024;
        } else {
            maximumSize = 200 * 1024;
        }
        
        return maximumSize;
    }
    
    /**
     * Marks the case of a loaded image without data, so the error handler can tell it apart from
     * API errors.
     */
    private static class ImageUploadException extends Throwable {
        
    }

}

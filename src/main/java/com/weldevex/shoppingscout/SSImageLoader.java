/*
 * Static helpers around Universal Image Loader: one shared loader is initialised with default
 * settings on first use, and displayImage sets an optional placeholder, then loads a URL into an
 * ImageView with memory and disk caching.
 */
package com.weldevex.shoppingscout;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

public class SSImageLoader {

  /**
   * Initialised lazily by getImageLoader and shared for the rest of the process.
   */
  static private ImageLoader imageLoader = null;
  
  public static ImageLoader getImageLoader(Context context) {
    if (imageLoader == null) {
      imageLoader = ImageLoader.getInstance();
      imageLoader.init(ImageLoaderConfiguration.createDefault(context));
    }
    return imageLoader;
  }
  
  public static void displayImage(String url, final ImageView iv) {
    // Zero means no placeholder resource.
    displayImage(url, iv, 0);
  }
  
  public static void displayImage(String url, final ImageView iv, final int defaultImageRes) {
    Context context = iv.getContext();
    
    // The placeholder is shown at once, before any loading starts.
    if (defaultImageRes != 0) {
      iv.setImageResource(defaultImageRes);
    }
    
    // A null or blank URL skips loading and leaves the placeholder, or the view's current image
    // when there is none.
    if (url != null && url.trim().length() > 0) {
      DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc();
      if (defaultImageRes != 0) {
        builder = builder.showStubImage(defaultImageRes);
      }
      
      DisplayImageOptions options = builder.build();               
      ImageLoader loader = getImageLoader(context);
      loader.displayImage(url, iv, options, new ImageLoadingListener() {

        @Override
        public void onLoadingCancelled(String url, View view) {
        }

        @Override
        public void onLoadingComplete(String url, View view, Bitmap bitmap) {
        }

        @Override
        public void onLoadingFailed(String url, View view, FailReason failReason) {
          // Restores the placeholder on failure; with no placeholder the view is left unchanged.
          if (defaultImageRes != 0) {
            iv.setImageResource(defaultImageRes);
          }
        }

        @Override
        public void onLoadingStarted(String url, View view) {
        }
        
      });
    }
  }
  
}

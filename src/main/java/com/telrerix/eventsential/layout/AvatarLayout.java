package com.telrerix.eventsential.layout;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.util.PicassoHttp;

/**
 * A self-contained view/layout that manages the display logic for user avatars.
 * The layout can display a photo or an initials avatar, optionally with a
 * favorite marker on top.
 */
public class AvatarLayout
extends FrameLayout {

  /**
   * Sentinel size meaning "use the default from resources" (defaultPhotoSize or defaultTextSize).
   */
  public static final int DEFAULT_SIZE = -1;
  private static final String TAG = "AvatarLayout";


  //private variables

  private Context context;

  private ImageView photo, favorite;

  /** The text avatar display, showing the initials. */
  private TextView initials;

  /**
   * Zero means not yet read from resources; prepare() reads each one only while it is still zero.
   */
  private int defaultPhotoSize = 0, defaultTextSize = 0;

  /**
   * URL of the photo last requested. It is used to skip reloading the same photo and is cleared
   * whenever the view shows anything else.
   */
  private String currentPhotoUrl;

  private boolean debug = false;


  //-PUBLIC METHODS--------------------------------------------------------------


  public AvatarLayout(Context c) {
    super(c);
    context = c;
    prepare();
  }

  /**
   * Constructor invoked from an XML layout.
   *
   * @param c
   * @param attrs
   */
  public AvatarLayout(Context c, AttributeSet attrs) {
    super(c, attrs);
    context = c;
    prepare();
  }

  /**
   * Constructor invoked from an XML layout.
   *
   * @param c
   * @param attrs
   * @param defStyle
   */
  public AvatarLayout(Context c, AttributeSet attrs, int defStyle) {
    super(c, attrs, defStyle);
    context = c;
    prepare();
  }


  /**
   * Prepares a reference to the layout's photo ImageView, if present, for use
   * in an Async task to download a photo for the view. Returns null if the
   * expected ImageView is not contained in this layout.
   * @return
   */
  public ImageView getImageViewReferenceForAsyncDownload () {

    // When inflated from XML, the constructor runs before the children are added, so the first
    // prepare() can find nothing. The lookup is retried here.
    if (initials == null || photo == null) {
      // just in case
      prepare();
      if (initials == null || photo == null) {
        Log.e(TAG, "One or more expected child views weren't found in this AvatarLayout.");
        return null;
      }
    }

    photo.setVisibility(View.VISIBLE);
    initials.setVisibility(View.GONE);
    // The caller fills the ImageView itself, so a later setAvatar() with the old URL must not be
    // skipped.
    currentPhotoUrl = null;

    return photo;
  }


  /**
   * Sets the photo and text up to display the provided photo url's image or a
   * text avatar displaying the provided name information.
   * @param photoUrl Note that a photo url of "null" results in no photo!
   * @param firstName The first name or initial
   * @param lastName The last name or initial
   */
  public void setAvatar (String photoUrl, String firstName, String lastName) {
    setAvatar(photoUrl, firstName, lastName, DEFAULT_SIZE, DEFAULT_SIZE, false);
  }

  /**
   * Sets the photo and text up to display the provided photo url's image or a
   * text avatar displaying the provided name information.
   * @param photoUrl Note that a photo url of "null" results in no photo!
   * @param firstName The first name or initial
   * @param lastName The last name or initial
   * @param favorite
   */
  public void setAvatar (String photoUrl, String firstName, String lastName, boolean favorite) {
    setAvatar(photoUrl, firstName, lastName, DEFAULT_SIZE, DEFAULT_SIZE, favorite);
  }

  /**
   * Sets the photo and text up to display the provided photo url's image or a
   * text avatar. For the initials, the first character of each name is used.
   * If the photo url is empty, then the text avatar will be used, and the photo
   * hidden.
   * @param photoUrl
   * @param firstName
   * @param lastName
   * @param photoSize
   * @param textSize
   * @param favorite
   */
  public void setAvatar (String photoUrl, String firstName, String lastName, int photoSize, int textSize, boolean favorite) {

    if (initials == null || photo == null) {
      // just in case
      prepare();
      if (initials == null || photo == null) {
        Log.e(TAG, "One or more expected child views weren't found in this AvatarLayout.");
        return;
      }
    }

    if (photoSize == DEFAULT_SIZE) {
      photoSize = defaultPhotoSize;
    }
    if (textSize == DEFAULT_SIZE) {
      textSize = defaultTextSize;
    }

    try {

      // A missing URL and the literal text "null" are both treated as no photo.
      if (!TextUtils.isEmpty(photoUrl) && !photoUrl.equals("null")) {
        // we are displaying a photo

        photo.setVisibility(View.VISIBLE);
        initials.setVisibility(View.GONE);

        // do we have photoUrl set?
        if (!TextUtils.isEmpty(currentPhotoUrl) &&
            currentPhotoUrl.equals(photoUrl)) {
          // skip the photo URL
          if (debug)
            Log.v(TAG, "Photo URL is the same as current URL, skipping");

          setIsFavorite(favorite);
          return;
        }

        // request the photo scaled to the avatar size
        String sizedUrl;
        // Example: size 96 turns "a.jpg" into "a.jpg?width=96&height=96" and "a.jpg?v=2" into
        // "a.jpg?v=2&width=96&height=96".
        if (photoUrl.contains("?"))
          sizedUrl = photoUrl + "&width=" + photoSize + "&height=" + photoSize;
        else
          sizedUrl = photoUrl + "?width=" + photoSize + "&height=" + photoSize;

        if (debug)
          Log.d(TAG, "Loading photo: " + sizedUrl);
        
        // Set before the load starts, so a repeat call with the same URL is skipped even while the
        // download is still running.
        currentPhotoUrl = photoUrl;

        PicassoHttp.getInstance(context)
          .load(sizedUrl)
          .into(photo);

      } else if ((!TextUtils.isEmpty(firstName) && !firstName.equals("null")) || (!TextUtils.isEmpty(lastName) && !lastName.equals("null"))) {
        // we are displaying a text "avatar"

        initials.setVisibility(View.VISIBLE);
        photo.setVisibility(View.GONE);
        currentPhotoUrl = null;

        // display the initials

        String name = "";
        // One letter from each valid name, e.g. "Ada" and "Lovelace" give "AL". If only one name
        // is valid, the result is a single letter.
        if (!TextUtils.isEmpty(firstName) && !firstName.equals("null"))
          name += firstName.substring(0, 1);
        if (!TextUtils.isEmpty(lastName) && !lastName.equals("null"))
          name += lastName.substring(0, 1);
        initials.setText(name);
        // Sizes here are pixels, the same unit getDimension() returned for the default.
        initials.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

      } else {
        // With no photo and no name, both views are hidden and the avatar shows nothing.
        initials.setVisibility(View.GONE);
        photo.setVisibility(View.GONE);
        currentPhotoUrl = null;
        if (debug)
          Log.w(TAG, "No valid photo URL or name found for avatar");
      }

      setIsFavorite(favorite);

    } catch (Exception e) {
      // Failures are only logged, never rethrown. A stack trace is printed only when the exception
      // has no message.
      Log.e(TAG, "Exception while setting up avatar (url: " + photoUrl + ", name: " + firstName + " " + lastName + ")");
      if (e.getMessage() == null) e.printStackTrace();
    }

  }

  public void setAvatar (Drawable d) {

    if (initials == null || photo == null) {
      // just in case
      prepare();
      if (initials == null || photo == null) {
        Log.e(TAG, "One or more expected child views weren't found in this AvatarLayout.");
        return;
      }
    }

    photo.setVisibility(View.VISIBLE);
    initials.setVisibility(View.GONE);
    PicassoHttp.getInstance(context).cancelRequest(photo);
    photo.setImageDrawable(d);
    currentPhotoUrl = null;
  }

  /**
   *
   * @param resId Drawable resource to show as the photo
   */
  public void setAvatar (int resId) {
    Drawable d = ContextCompat.getDrawable(context, resId);
    setAvatar(d);
  }

  /**
   * Sets the initials for this avatar to be just the given text (not split into
   * characters nor required to be limited in any way).
   * @param text
   * @param textSize In SP; a negative value uses the default size (in pixels)
   */
  public void setAvatar (String text, int textSize) {

    if (initials == null || photo == null) {
      // just in case
      prepare();
      if (initials == null || photo == null) {
        Log.e(TAG, "One or more expected child views weren't found in this AvatarLayout.");
        return;
      }
    }

    if (textSize < 0) {
      textSize = defaultTextSize;
    }

    try {

      photo.setVisibility(View.GONE);

      initials.setVisibility(View.VISIBLE);
      initials.setText(text);
      // A value equal to the default is taken as pixels; any other value is taken as SP.
      initials.setTextSize(textSize == defaultTextSize ? TypedValue.COMPLEX_UNIT_PX : TypedValue.COMPLEX_UNIT_SP, textSize);

      // A plain text avatar always clears the favorite marker.
      setIsFavorite(false);

      currentPhotoUrl = null;

    } catch (Exception e) {
      Log.e(TAG, "Exception while setting up avatar (text: " + text + ")");
      if (e.getMessage() == null) e.printStackTrace();
    }

  }

  /**
   * Sets or clears the favorite marking on this avatar. Note that this
   * marking is an ImageView on top of the avatar layout's main content.
   */
  public void setIsFavorite (boolean isFavorite) {

    // The favorite child is optional in the layout; without it this call does nothing.
    if (favorite != null) {
      favorite.setVisibility(isFavorite ? View.VISIBLE : View.GONE);
    }

  }

  public void setDebug (boolean debug) {
    this.debug = debug;
  }

  //-PRIVATE METHODS-------------------------------------------------------------

  private void prepare () {

    initials = (TextView)findViewById(R.id.avatar_layout_initials);
    photo = (ImageView)findViewById(R.id.avatar_layout_photo);
    favorite = (ImageView)findViewById(R.id.avatar_layout_favorite);

    // getDimension() returns pixels, and the cast truncates any fraction.
    if (defaultPhotoSize == 0)
      defaultPhotoSize = (int)getResources().getDimension(R.dimen.default_photo_size);
    if (defaultTextSize == 0)
      defaultTextSize = (int)getResources().getDimension(R.dimen.default_initials_text_size);

  }

}

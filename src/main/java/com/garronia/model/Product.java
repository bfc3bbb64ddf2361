/*
 * Models a catalog product, parsed from the app API's JSON, and moves it between components as a
 * Parcel. convertToObject fills the fields and builds a gallery list whose first entry is the main
 * image when there is one. get, getByID and scan each send a form POST to a URL built from the
 * application's host, key and token. Each one shows the calling activity's progress indicator,
 * then hides it in whichever callback fires. They all read the same status/data envelope: status 0
 * becomes a ServerResponse error, and anything else is parsed as data. get parses a paged list for
 * a category, while getByID and scan return one product, looked up by id or by scanned QR content.
 * writeToParcel and the Parcel constructor must list the fields in the same order.
 */
package com.garronia.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.single_theme.AbstractFragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Product implements Parcelable {
    public int id;
    public String code;
    public String name;
    public String detail;
    public CustomImage image;
    /**
     * Prices are kept as the strings the server sent; nothing here parses them as numbers.
     */
    public String price;
    public String price_promotion;
    public int category;
    public int fit_image;
    public int weight;
    /**
     * After convertToObject or the Parcel constructor this list is non-null, and it holds the
     * cover image first when image is present.
     */
    public List<GalleryImage> galleries;

    public static Product convertToObject(JSONObject object) {
        Product o = null;
        if (object == null) {
            o = null;
        } else {
            o = new Product();
            o.id = object.optInt("id");
            o.code = object.optString("code");
            o.name = object.optString("name");
            o.detail = object.optString("detail");

            // optJSONObject returns null for a missing or non-object "image", which leaves image
            // null and skips the cover entry below.
            JSONObject image = object.optJSONObject("image");
            if (image != null) {
                o.image = CustomImage.convertToObject(image);
            }

            o.price = object.optString("price");
            o.price_promotion = object.optString("price_promotion");
            o.category = object.optInt("category");
            // fit_image defaults to 0 when the key is absent.
            o.fit_image = object.optInt("fit_image", 0);

            // isNull covers both a missing key and a JSON null; either case gives an empty,
            // modifiable list, so the cover insert below still works.
            if (!object.isNull("gallery")) {
                o.galleries = GalleryImage.convertToArray(object.optJSONArray("gallery"));
            } else {
                o.galleries = new ArrayList<>();
            }

            // The main image becomes the first gallery entry
            if (o.image != null) {
                // The cover entry is a GalleryImage with only its image set, sharing the same
                // CustomImage instance as the product. If the gallery has two entries, it ends up
                // with three, and the main image sits at index 0.
                GalleryImage aCoverImage = new GalleryImage();
                aCoverImage.image = o.image;
                o.galleries.add(0, aCoverImage);
            }

            o.weight = object.optInt("weight");
        }
        // Null is returned only when the input object was null.
        return o;
    }

    /**
     * Never returns null; a null array gives an empty list, and non-object entries are skipped.
     */
    public static List<Product> convertToArray(JSONArray objects) {
        List<Product> product = new ArrayList<>();
        if (objects != null) {
            int max = objects.length();
            for (int i = 0; i < max; i++) {
                Product o = convertToObject(objects.optJSONObject(i));
                if (o != null) {
                    product.add(o);
                }
            }
        }
        return product;
    }

    /**
     * category and page are sent in the POST body, while the key and token are in the URL path.
     */
    public static void get(final Context context, final int category, final int page, final OnResponseListener listener) {
        final MyApplication myApplication = (MyApplication) context.getApplicationContext();
        String url = String.format("%s/product/%s/%s", myApplication.API_HOSTNAME, myApplication.API_KEY, myApplication.API_TOKEN);

        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).showProgress(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).showProgress(true);
        }

        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String string) {

                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).showProgress(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).showProgress(false);
                }

                ServerResponse serverResponse;

                try {
                    JSONObject responseObject = new JSONObject(string);
                    // A missing "status" reads as 0 and so is treated as a failure; the whole
                    // reply is then passed to ServerResponse.
                    if (responseObject.optInt("status") == 0) {
                        serverResponse = new ServerResponse(responseObject);
                        if (listener != null) {
                            listener.onGetListener(null, serverResponse);
                        }
                    } else {
                        JSONArray data = responseObject.optJSONArray("data");
                        // A missing or non-array "data" becomes an empty list, so the listener
                        // sees success with no products.
                        List<Product> aProduct = Product.convertToArray(data);
                        if (listener != null) {
                            listener.onGetListener(aProduct, null);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Invalid JSON is reported as a null list with the localized parse-error
                    // message.
                    serverResponse = new ServerResponse(context.getString(R.string.json_parse_error));
                    if (listener != null) {
                        listener.onGetListener(null, serverResponse);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).showProgress(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).showProgress(false);
                }

                // Network and HTTP failures are wrapped by ServerResponse together with the
                // context.
                ServerResponse serverResponse = new ServerResponse(context, error);
                if (listener != null) {
                    listener.onGetListener(null, serverResponse);
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Both values go as decimal strings, for example page 2 and category 5 become "2"
                // and "5".
                params.put("page", String.valueOf(page));
                params.put("category", String.valueOf(category));
                return params;
            }
        };

        // Caching is off so each page request reaches the server.
        sr.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(sr);

    }

    /**
     * Same flow as get, but the reply's "data" is a single object rather than an array.
     */
    public static void getByID(final Context context, final int product, final OnResponseGetInfoListener listener) {
        final MyApplication myApplication = (MyApplication) context.getApplicationContext();
        String url = String.format("%s/productByID/%s/%s", myApplication.API_HOSTNAME, myApplication.API_KEY, myApplication.API_TOKEN);

        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).showProgress(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).showProgress(true);
        }

        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String string) {

                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).showProgress(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).showProgress(false);
                }

                ServerResponse serverResponse;

                try {
                    JSONObject responseObject = new JSONObject(string);
                    if (responseObject.optInt("status") == 0) {
                        serverResponse = new ServerResponse(responseObject);
                        if (listener != null) {
                            listener.onGetListener(null, serverResponse);
                        }
                    } else {
                        JSONObject data = responseObject.optJSONObject("data");
                        // If "data" is missing, convertToObject(null) returns null, so the
                        // listener gets a null product and a null error.
                        Product aProduct = Product.convertToObject(data);
                        if (listener != null) {
                            listener.onGetListener(aProduct, null);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    serverResponse = new ServerResponse(context.getString(R.string.json_parse_error));
                    if (listener != null) {
                        listener.onGetListener(null, serverResponse);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).showProgress(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).showProgress(false);
                }

                ServerResponse serverResponse = new ServerResponse(context, error);
                if (listener != null) {
                    listener.onGetListener(null, serverResponse);
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("product", String.valueOf(product));
                return params;
            }
        };

        sr.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(sr);

    }

    /**
     * Sends the scanned QR text unchanged as qrcode_content; the reply is handled exactly like
     * getByID.
     */
    public static void scan(final Context context, final String qrcode, final OnResponseGetInfoListener listener) {
        final MyApplication myApplication = (MyApplication) context.getApplicationContext();
        String url = String.format("%s/scanToGetInformation/%s/%s", myApplication.API_HOSTNAME, myApplication.API_KEY, myApplication.API_TOKEN);

        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).showProgress(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).showProgress(true);
        }

        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String string) {

                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).showProgress(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).showProgress(false);
                }

                ServerResponse serverResponse;

                try {
                    JSONObject responseObject = new JSONObject(string);
                    if (responseObject.optInt("status") == 0) {
                        serverResponse = new ServerResponse(responseObject);
                        if (listener != null) {
                            listener.onGetListener(null, serverResponse);
                        }
                    } else {
                        JSONObject data = responseObject.optJSONObject("data");
                        // As in getByID, a success reply without a data object gives a null
                        // product with no error.
                        Product aProduct = Product.convertToObject(data);
                        if (listener != null) {
                            listener.onGetListener(aProduct, null);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    serverResponse = new ServerResponse(context.getString(R.string.json_parse_error));
                    if (listener != null) {
                        listener.onGetListener(null, serverResponse);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).showProgress(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).showProgress(false);
                }

                ServerResponse serverResponse = new ServerResponse(context, error);
                if (listener != null) {
                    listener.onGetListener(null, serverResponse);
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("qrcode_content", qrcode);
                return params;
            }
        };

        sr.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(sr);

    }

    // Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    /* Parcelable */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must mirror the reads in the Parcel constructor field for field; a
        // change on one side only misreads every later field.
        dest.writeInt(this.id);
        dest.writeString(this.code);
        dest.writeString(this.name);
        dest.writeString(this.detail);
        dest.writeParcelable(this.image, flags);

        dest.writeString(this.price);
        dest.writeString(this.price_promotion);

        dest.writeInt(this.category);
        dest.writeInt(this.fit_image);
        dest.writeInt(this.weight);
        // The gallery list is written as typed GalleryImage entries and read back with
        // GalleryImage.CREATOR.
        dest.writeTypedList(this.galleries);
    }

    /* Parcelable */
    public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {
        public Product createFromParcel(Parcel source) {
            return new Product(source);
        }

        public Product[] newArray(int size) {
            return new Product[size];
        }
    };

    /* Parcelable */
    public Product(Parcel source) {
        this.id = source.readInt();
        this.code = source.readString();
        this.name = source.readString();
        this.detail = source.readString();
        // The CustomImage class loader lets the Parcel build the nested image; a null written
        // image reads back as null.
        this.image = source.readParcelable(CustomImage.class.getClassLoader());

        this.price = source.readString();
        this.price_promotion = source.readString();

        this.category = source.readInt();
        this.fit_image = source.readInt();
        this.weight = source.readInt();

        // readTypedList fills an existing list, so the list must be created first.
        this.galleries = new ArrayList<>();
        source.readTypedList(this.galleries, GalleryImage.CREATOR);
    }

    /**
     * Used by convertToObject; fields start null or 0 and galleries starts null until set.
     */
    public Product() {}

    // Interface
    public interface OnResponseListener {
        /**
         * products is null on failure; on success it may be empty but is never null.
         */
        void onGetListener(List<Product> products, ServerResponse serverResponse);
    }

    public interface OnResponseGetInfoListener {
        /**
         * A null product with a null serverResponse means a success reply that had no data object.
         */
        void onGetListener(Product product, ServerResponse serverResponse);
    }
}

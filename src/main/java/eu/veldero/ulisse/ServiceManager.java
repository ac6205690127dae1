/*
 * Keeps one process-wide table of Retrofit instances keyed by integer id and hands out service
 * interfaces built from them. A caller sets up a Builder with a context, base URL, id and optional
 * cache, Gson, date format and interceptors, then passes it to from(). from() creates the
 * singleton on first use and stores the Builder's Retrofit under the Builder's id. getService()
 * looks that id up and asks Retrofit for an implementation of the given interface, and it throws
 * until from() has run at least once.
 */
package eu.veldero.ulisse;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceManager {

    /**
     * Created lazily by the first from() call, so getService() depends on that call having
     * happened first.
     */
    private static ServiceManager mInstance = null;
    /**
     * SparseArray maps int ids to Retrofit instances without boxing the keys.
     */
    private SparseArray<Retrofit> mRetrofit = new SparseArray<>();

    /**
     * Each call asks the stored Retrofit to create a fresh proxy for the interface.
     */
    public static <T> T getService(int id, Class<T> clazz){

        if (mInstance == null){
            throw new IllegalStateException(String.format(Locale.getDefault(), "%s not initialized", ServiceManager.class.getSimpleName()));
        }

        return mInstance.getRetrofit(id).create(clazz);
    }

    private ServiceManager(){
        super();
    }

    public static void from(@NonNull Builder service){

        if (mInstance == null){
            mInstance = new ServiceManager();
        }

        // Putting an id that already exists replaces the earlier Retrofit, and Builders that never
        // call id() all share the key -1.
        mInstance.setRetrofit(service.getId(), service.create());
    }

    public static void remove(int id){
        mInstance.mRetrofit.remove(id);
    }

    private Retrofit getRetrofit(int id){
        return mRetrofit.get(id);
    }

    private void setRetrofit(int id, Retrofit retrofit){
        mRetrofit.put(id, retrofit);
    }

    public static class Builder {

        /**
         * 10485760 bytes is 10 * 1024 * 1024, so 10 MiB.
         */
        private static final long DEFAULT_CACHE_SIZE = 10485760;
        /**
         * The XXX pattern writes the zone offset with a colon, such as +01:00.
         */
        private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

        /**
         * This is static, so every Builder without its own cache shares one Cache in the cache
         * directory of whichever context first needed it.
         */
        private static Cache defaultCache = null;

        private Context context = null;
        private int id = -1;
        private String url = null;
        private OkHttpClient client = null;
        private Cache cache = null;
        private Gson gson = null;
        private String dateFormat = DEFAULT_DATE_FORMAT;
        private List<Interceptor> interceptors = new ArrayList<>();
        private List<Interceptor> networkInterceptors = new ArrayList<>();

        public Builder(@NonNull Context context){
            this.context = context;
        }

        public Builder id(int id){
            this.id = id;
            return this;
        }

        public Builder url(@NonNull String url){
            this.url = url;
            return this;
        }

        private Builder client(@NonNull OkHttpClient client){
            this.client = client;
            return this;
        }

        public Builder cache(@NonNull Cache cache){
            this.cache = cache;
            return this;
        }

        public Builder gson(@NonNull Gson gson){
            this.gson = gson;
            return this;
        }

        public Builder dateFormat(@NonNull String format){
            this.dateFormat = format;
            return this;
        }

        public Builder interceptor(Interceptor interceptor){
            this.interceptors.add(interceptor);
            return this;
        }

        public Builder networkInterceptor(Interceptor interceptor){
            this.networkInterceptors.add(interceptor);
            return this;
        }

        public Retrofit create(){
            return createRetrofit();
        }

        private Retrofit createRetrofit(){
            // Retrofit rejects a null base URL, so url() has to be set before create().
            return new Retrofit.Builder()
                    .baseUrl(url)
                    .addConverterFactory(createConverterFactory())
                    .client(createClient())
                    .build();
        }

        /**
         * A preset client is returned as it is, so the cache and interceptor settings are not
         * applied to it.
         */
        private OkHttpClient createClient(){

            if (client != null){
                return client;
            }

            // interceptors must be registered on the builder; the built client's lists are immutable
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .cache(createCache(context));

            // Application interceptors run in the order they were added.
            for (Interceptor interceptor : interceptors){
                builder.addInterceptor(interceptor);
            }

            // Network interceptors are added separately and run only for calls that go to the
            // network.
            for (Interceptor interceptor : networkInterceptors){
                builder.addNetworkInterceptor(interceptor);
            }

            return builder.build();
        }

        private Cache createCache(Context context){

            if (cache != null){
                return cache;
            }

            if (defaultCache == null){
                defaultCache = new Cache(context.getCacheDir(), DEFAULT_CACHE_SIZE);
            }

            return defaultCache;
        }

        private GsonConverterFactory createConverterFactory(){
            return GsonConverterFactory.create(createGson());
        }

        /**
         * A Gson given through gson() takes precedence, and in that case dateFormat is ignored.
         */
        private Gson createGson(){

            if (gson != null){
                return gson;
            }

            return new GsonBuilder()
                    .setDateFormat(dateFormat)
                    .create();
        }

        private int getId(){
            return id;
        }

    }

}

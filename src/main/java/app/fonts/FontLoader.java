/*
 * Fetches typefaces from a font provider and keeps successful ones in a 16-entry LRU cache keyed
 * by request identifier and style. getFontAsync and getFontSync both check the cache first and
 * fall back to loadFont. loadFont queries the provider, turns the family result into one code via
 * getResultCode, and builds and caches the typeface. The async path merges concurrent requests for
 * one key: under the shared lock, later callers join the first caller's listener list in
 * pendingCallbacks, so a single fetch answers them all. The sync path skips that list and runs its
 * own fetch.
 */
package app.fonts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import app.collection.LruCache;
import app.collection.SimpleArrayMap;
import app.graphics.TypefaceCompat;
import app.util.ResultListener;

class FontLoader {

    /**
     * Only loadFont writes here, and only non-null typefaces, so a failed load is retried on the
     * next request rather than remembered.
     */
    static final LruCache<String, Typeface> cache = new LruCache<>(16);

    static final Object lock = new Object();
    /**
     * Guarded by lock. A key has an entry only while an async fetch for it is in flight; the first
     * caller creates it and replyCallback removes it.
     */
    static final SimpleArrayMap<String, ArrayList<ResultListener<FontResult>>> pendingCallbacks =
            new SimpleArrayMap<>();

    private static final ExecutorService fetchExecutor =
            TaskExecutors.createExecutor("fonts-androidx", 10, 10 * 1000);

    /**
     * The style is part of the key, so one request at two styles caches two typefaces, e.g.
     * identifier "abc" with style 1 gives "abc-1".
     */
    private static String createCacheKey(FontRequest request, int style) {
        return request.getIdentifier() + "-" + style;
    }

    /**
     * Maps the status of the family result and the result codes of its fonts to a single
     * result code; 1 when no fonts were returned.
     */
    @SuppressLint("WrongConstant")
    private static int getResultCode(ServerConnection.FontFamilyResult familyResult) {
        int resultCode;
        // With status 0 the first non-zero font code decides: fonts coded [0, 2, -5] stop at 2 and
        // return 2, while [0, -5, 2] return -3. Status 1 maps to -2, and any other status to -3.
        if (familyResult.getStatusCode() == 0) {
            ServerConnection.FontInfo[] fonts = familyResult.getFonts();
            if (fonts == null || fonts.length == 0) {
                return 1;
            }
            resultCode = FontResult.RESULT_OK;
            for (ServerConnection.FontInfo font : fonts) {
                int code = font.getResultCode();
                if (code != 0) {
                    if (code < 0) {
                        resultCode = FontResult.RESULT_INTERNAL_ERROR;
                    } else {
                        resultCode = code;
                    }
                    break;
                }
            }
        } else if (familyResult.getStatusCode() == 1) {
            resultCode = -2;
        } else {
            resultCode = FontResult.RESULT_INTERNAL_ERROR;
        }
        return resultCode;
    }

    /**
     * Re-checks the cache because it runs on a worker after scheduling, when another fetch may
     * already have stored the same key.
     */
    static FontResult loadFont(String key, Context context, FontRequest request, int style) {
        Typeface cached = cache.get(key);
        if (cached != null) {
            return new FontResult(cached);
        }

        ServerConnection.FontFamilyResult familyResult;
        try {
            familyResult = FontProvider.getFontFamily(context, request, null);
        } catch (PackageManager.NameNotFoundException e) {
            return new FontResult(FontResult.RESULT_CODE_PROVIDER_NOT_FOUND);
        }
        int resultCode = getResultCode(familyResult);
        if (resultCode != FontResult.RESULT_OK) {
            return new FontResult(resultCode);
        }

        Typeface typeface = TypefaceCompat.createFromFontInfo(context, null,
                familyResult.getFonts(), style);
        if (typeface != null) {
            cache.put(key, typeface);
            return new FontResult(typeface);
        } else {
            return new FontResult(FontResult.RESULT_INTERNAL_ERROR);
        }
    }

    /**
     * On a cache hit the callback runs synchronously on the calling thread and the typeface is
     * returned. Otherwise the method returns null and the callback fires later from the executor's
     * reply.
     */
    static Typeface getFontAsync(final Context context, final FontRequest request,
            final int style, Executor executor, final ResultCallback callback) {
        final String key = createCacheKey(request, style);
        Typeface typeface = cache.get(key);
        if (typeface != null) {
            callback.onResult(new FontResult(typeface));
            return typeface;
        }

        ResultListener<FontResult> fontInitCallback = new ResultListener<FontResult>() {
            @Override
            public void onResult(FontResult result) {
                callback.onResult(result);
            }
        };

        // When a fetch for this key is already pending, the caller's listener is appended and no
        // second fetch is started.
        synchronized (lock) {
            ArrayList<ResultListener<FontResult>> pendingReplies = pendingCallbacks.get(key);
            if (pendingReplies != null) {
                pendingReplies.add(fontInitCallback);
                return null;
            }
            ArrayList<ResultListener<FontResult>> callbacks = new ArrayList<>();
            callbacks.add(fontInitCallback);
            pendingCallbacks.put(key, callbacks);
        }

        final Callable<FontResult> fetcher = new Callable<FontResult>()  {
            @Override
            public FontResult call() {
                return loadFont(key, context, request, style);
            }
        };
        // The entry is removed under the lock before any listener runs, so a request arriving
        // afterwards starts a new fetch instead of joining a list that is being drained. Listeners
        // run outside the lock, so the lock is never held while caller code runs.
        ResultListener<FontResult> replyCallback = new ResultListener<FontResult>() {
            @Override
            public void onResult(FontResult result) {
                final ArrayList<ResultListener<FontResult>> reply;
                synchronized (lock) {
                    reply = pendingCallbacks.get(key);
                    if (reply == null) {
                        return;
                    }
                    pendingCallbacks.remove(key);
                }
                for (int i = 0; i < reply.size(); i++) {
                    reply.get(i).onResult(result);
                }
            }
        };
        // A null executor falls back to the shared fetchExecutor.
        TaskExecutors.execute(executor == null ? fetchExecutor : executor, fetcher, replyCallback);
        return null;
    }


    static Typeface getFontSync(final Context context, final FontRequest request,
            final ResultCallback callback, final int style, final int timeoutMs) {
        // Check if we have a cached version first, if we do then use it.
        final String key = createCacheKey(request, style);
        Typeface typeface = cache.get(key);
        if (typeface != null) {
            callback.onResult(new FontResult(typeface));
            return typeface;
        }

        // -1: fetch on the calling thread without a timeout
        if (timeoutMs == -1) {
            FontResult fontResult = loadFont(key, context, request, style);
            callback.onResult(fontResult);
            return fontResult.typeface;
        }

        final Callable<FontResult> fetcher = new Callable<FontResult>()  {
            @Override
            public FontResult call() {
                FontResult resultFromProvider = loadFont(key, context, request, style);
                return resultFromProvider;
            }
        };

        try {
            // Waits on the shared executor for at most timeoutMs. The callback gets whatever
            // FontResult executeBlocking returns.
            FontResult resultFromProvider = TaskExecutors.executeBlocking(fetchExecutor, fetcher, timeoutMs);
            callback.onResult(resultFromProvider);
            return resultFromProvider.typeface;
        } catch (InterruptedException e) {
            // An interrupted wait is reported to the callback as an internal error, with no
            // typeface.
            callback.onResult(new FontResult(FontResult.RESULT_INTERNAL_ERROR));
            return null;
        }
    }

    /**
     * Carries either a typeface with RESULT_OK or a null typeface with a failure code.
     * getResultCode can also yield -2 or a positive per-font code.
     */
    static final class FontResult {

        final Typeface typeface;
        final int resultCode;

        final static int RESULT_OK = 0;
        final static int RESULT_INTERNAL_ERROR = -3;
        final static int RESULT_CODE_PROVIDER_NOT_FOUND = -1;

        @SuppressLint("WrongConstant")
        FontResult(Typeface typeface) {
            this.typeface = typeface;
            this.resultCode = RESULT_OK;
        }

        FontResult(int statusCode) {
            this.typeface = null;
            this.resultCode = statusCode;
        }

        /**
         * Looks only at the code, not at whether a typeface is present.
         */
        @SuppressLint("WrongConstant")
        boolean isSuccess() {
            return this.resultCode == RESULT_OK;
        }

    }
}

/*
 * Fetches recommendations over HTTPS and exposes the signed-in user's code through one shared
 * instance reached via the static field g. g.b() returns that instance, and g.v() reads the user
 * id from SessionManager, so SessionManager must be initialised first. H1 returns a lazy
 * Observable: no request is sent until it is subscribed, and each subscription makes a new request
 * on whatever scheduler the subscriber chooses. The body is read in full, parsed into a JSONObject
 * and turned into a RecommendResponse; any I/O or JSON error reaches the subscriber as onError.
 */
package w6;

import android.text.TextUtils;

import com.mobile.bean.RecommendResponse;
import com.mobile.brasiltv.utils.SessionManager;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Observable;

/**
 * The app's data repository. RecommendationJobService reaches it through {@code i.g.b()}.
 */
public final class i {
    public static final c g = new c();

    private static final i INSTANCE = new i();

    private i() {}

    public static final class c {
        /** The repository. */
        public i b() {
            return INSTANCE;
        }

        /** The signed-in user's portal code: the user id that sign-in saved, empty when signed out. */
        public String v() {
            return SessionManager.getInstance().getUserId();
        }
    }

    /** Fetches the recommendations of the given positions. */
    public Observable<RecommendResponse> H1(final List<String> positionIds) {
        return Observable.fromCallable(new Callable<RecommendResponse>() {
            @Override
            public RecommendResponse call() throws Exception {
                // The ids are joined with commas, e.g. ["1_2","1_3"] gives position_ids=1_2,1_3;
                // an empty list leaves the parameter empty.
                String url = "https://tv.streaming.example/api/app-tv/recommends?position_ids="
                        + TextUtils.join(",", positionIds);
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestProperty("Accept", "application/json");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                try {
                    // HttpURLConnection's getInputStream throws IOException on a 4xx or 5xx
                    // status, so such answers end as onError and are never parsed.
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    StringBuilder body = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        body.append(line);
                    }
                    br.close();
                    return new RecommendResponse(new JSONObject(body.toString()));
                } finally {
                    // Runs even when reading or parsing throws, so the connection is released on
                    // every path.
                    conn.disconnect();
                }
            }
        });
    }
}

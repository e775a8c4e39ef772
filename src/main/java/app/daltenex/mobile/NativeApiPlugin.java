/*
 * Exposes the transport to the JavaScript side of a Capacitor app. connect returns a loopback base
 * URL for the player, and request dispatches a named operation. Every call runs on one worker
 * thread, so transport calls never overlap. Failures become rejections that carry a user-facing
 * message and the HTTP status as the code.
 */
package app.daltenex.mobile;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@CapacitorPlugin(name = "NativeApi")
public class NativeApiPlugin extends Plugin {
    /**
     * This single thread runs calls in submission order, including the close queued on destroy, so
     * close runs only after earlier requests finish.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final NativeApiTransport transport = new NativeApiTransport();

    @PluginMethod
    public void connect(PluginCall call) {
        worker.execute(() -> {
            try {
                call.resolve(new JSObject().put("base", transport.connect()));
            } catch(Exception ignored) {
                call.reject("Не удалось подготовить проигрыватель");
            }
        });
    }

    @PluginMethod
    public void request(PluginCall call) {
        worker.execute(() -> {
            try {
                JSONObject result;
                // A missing or unknown operation throws and ends up in the generic 503 rejection.
                // A missing id defaults to "", which the transport's format checks turn into 404.
                switch(call.getString("operation", "")) {
                    case "status" -> result = transport.status(call.getString("id", ""));
                    case "stop" -> result = transport.stop(call.getString("id", ""));
                    case "start" -> result = transport.start(call.getString("releaseId", ""));
                    // Defaults are offset 0 and limit 100. The transport rejects an offset outside
                    // 0..100000 or a limit outside 1..100 with status 400.
                    case "catalogue" -> result = transport.catalogue(call.getInt("offset", 0), call.getInt("limit", 100));
                    case "serverStatus" -> result = transport.serverStatus();
                    default -> throw new IllegalArgumentException();
                }
                call.resolve(JSObject.fromJSONObject(result));
            } catch(NativeApiTransport.ApiException error) {
                // Only 409 gets its own text, because start refuses while a session exists or an
                // earlier start has an unknown outcome. Other statuses keep the generic text but
                // pass the status as the code, so 429 rejects with code "429".
                call.reject(error.status == 409 ? "Предыдущий запуск ещё не завершён. Повторный просмотр пока недоступен." : GENERIC, String.valueOf(error.status));
            } catch(Exception ignored) { call.reject(GENERIC, "503"); }
        });
    }

    /**
     * Streams are cut at once on the calling thread so a long copy cannot hold things up. close,
     * which may send a stop request, is queued behind pending work, and then the worker shuts
     * itself down.
     */
    @Override protected void handleOnDestroy() {
        transport.closeStreams();
        worker.execute(() -> { transport.close(); worker.shutdown(); });
        super.handleOnDestroy();
    }

    private static final String GENERIC = "Не удалось связаться с сервером. Проверьте интернет и повторите позже.";
}

/*
 * Talks to a fixed HTTPS backend for one guest playback session and runs a loopback HTTP proxy, so
 * a local player can fetch stream bytes without holding the bearer token. The JSON calls are
 * synchronized and share the bearer, session, expiresAt and uncertain fields. A guest token is
 * fetched lazily on the first start. status, stop and streaming accept only the session id that
 * start recorded. connect opens a listener whose URL carries a random path secret, and each
 * accepted socket is proxied by serve on a pool of four threads. close stops the session and tears
 * down sockets and connections.
 */
package app.daltenex.mobile;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import org.json.JSONObject;

final class NativeApiTransport {
    static final String ORIGIN = "https://streaming-backend.example";
    static final String PREFIX = "/native/v1";
    /**
     * Counts the request line and all header lines together. BODY_LIMIT caps a buffered JSON
     * response at 2 MiB.
     */
    private static final int HEADER_LIMIT = 8192;
    private static final int BODY_LIMIT = 2 * 1024 * 1024;
    private final String localToken; private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final Set<HttpURLConnection> connections = ConcurrentHashMap.newKeySet();
    /**
     * Four fixed threads with a handoff queue mean a fifth concurrent stream is rejected at once,
     * and the accept loop then closes that socket.
     */
    private final ThreadPoolExecutor streams = new ThreadPoolExecutor(4,4,0,TimeUnit.SECONDS,new SynchronousQueue<>());
    /**
     * Both are injected through the second constructor, so the connections and the expiry time can
     * be substituted.
     */
    private final ConnectionFactory factory; private final LongSupplier clock;
    // uncertain: a start request was sent but its outcome on the server is unknown
    private String bearer, session; private long expiresAt; private boolean uncertain, closed; private volatile ServerSocket listener;

    NativeApiTransport(){ this(u -> (HttpURLConnection)u.openConnection(), System::currentTimeMillis); }
    NativeApiTransport(ConnectionFactory f, LongSupplier c){ localToken = token(); factory=f; clock=c; }
    /**
     * 32 random bytes become a 64-character lowercase hex path secret. Masking with 255 stops
     * negative bytes from sign-extending, so each byte prints as exactly two digits.
     */
    private static String token(){ byte[] b=new byte[32]; new SecureRandom().nextBytes(b); StringBuilder s=new StringBuilder(); for(byte x:b)s.append(String.format("%02x",x&255)); return s.toString(); }

    synchronized String connect() throws IOException {
        if(closed) throw new ApiException(503);
        if(listener==null){
            // Port 0 takes any free port with a backlog of 8. The socket is bound to the loopback
            // address.
            listener=new ServerSocket(0,8,InetAddress.getByName("127.0.0.1"));
            Thread t=new Thread(() -> {
                // accept throws once closeStreams closes the listener, and the thread then
                // returns.
                while(!listener.isClosed()){
                    try{
                        // The socket is tracked before handoff so cancelStreams can close it even
                        // while it waits. The 20-second timeout bounds each read from the player.
                        Socket socket=listener.accept(); socket.setSoTimeout(20_000); sockets.add(socket);
                        try{ streams.execute(() -> serve(socket)); }catch(RejectedExecutionException e){ sockets.remove(socket); socket.close(); }
                    }catch(IOException e){ return; }
                }
            }, "daltenex-local-stream"); t.setDaemon(true); t.start();
        }
        return "http://127.0.0.1:"+listener.getLocalPort()+"/"+localToken;
    }

    /**
     * Expiry clears bearer, session and uncertain together without any server call, so the next
     * start fetches a new guest token.
     */
    private void refresh() throws ApiException { if(closed) throw new ApiException(503); if(bearer != null && clock.getAsLong() >= expiresAt){ bearer=null; session=null; uncertain=false; } }
    synchronized JSONObject catalogue(int offset, int limit) throws Exception { refresh(); if(offset < 0 || offset > 100_000 || limit < 1 || limit > 100) throw new ApiException(400); return json("GET", PREFIX+"/catalog?offset="+offset+"&limit="+limit+"&sort=title", null, null); }
    synchronized JSONObject serverStatus() throws Exception { refresh(); return json("GET", PREFIX+"/status", null, null); }
    private void guest() throws Exception {
        if(bearer != null) return;
        // The token must be 64 hex characters, and the expiry must be later than now but at most
        // 24 hours ahead. With now at 1000, expiresAt must lie in 1001..86401000; anything else is
        // 502.
        JSONObject r=json("POST", PREFIX+"/guests", new JSONObject(), null); String b=r.getString("token"); long e=r.getLong("expiresAt"), n=clock.getAsLong();
        if(!b.matches("[a-f0-9]{64}")||e<=n||e>n+86_400_000L) throw new ApiException(502); bearer=b; expiresAt=e;
    }
    synchronized JSONObject start(String releaseId) throws Exception {
        // The checks run in order: the id format (400) first, then the 409 for an existing or
        // unknown session, and only then the guest token.
        refresh(); if(!releaseId.matches("[a-f0-9]{24}")) throw new ApiException(400); if(session != null || uncertain) throw new ApiException(409); guest();
        // uncertain is set before sending. Only definite refusals (400, 401, 404, 409, 429) clear
        // it. A timeout or 502 leaves it set, so later starts get 409 until the token expires.
        uncertain=true; JSONObject r; try{ r=json("POST", PREFIX+"/play", new JSONObject().put("releaseId",releaseId), bearer); }catch(ApiException e){ if(Arrays.asList(400,401,404,409,429).contains(e.status)) uncertain=false; throw e; }
        // A malformed id also leaves uncertain set, because it is cleared only after the session
        // is recorded.
        String id=r.getString("id"); if(!id.matches("[a-f0-9]{48}")) throw new ApiException(502); session=id; uncertain=false; return r;
    }
    /**
     * Any id other than the stored session, or a call made without a bearer, gets 404.
     */
    private void owned(String id) throws ApiException { refresh(); if(!id.matches("[a-f0-9]{48}")||!id.equals(session)||bearer==null) throw new ApiException(404); }
    synchronized JSONObject status(String id) throws Exception { owned(id); JSONObject r=json("GET", PREFIX+"/sessions/"+id, null, bearer); if(!id.equals(r.optString("id"))) throw new ApiException(502); return r; }
    /**
     * The session is cleared only after the server confirms stopped. cancelStreams then cuts any
     * player sockets still copying.
     */
    synchronized JSONObject stop(String id) throws Exception { owned(id); JSONObject r=json("DELETE", PREFIX+"/sessions/"+id, null, bearer); if(!r.optBoolean("stopped")) throw new ApiException(502); session=null; cancelStreams(); return r; }
    /**
     * Called from stream threads. It shares the instance lock, so the session check and the
     * returned bearer belong to the same state.
     */
    private synchronized String authorization(String id) throws ApiException { owned(id); return bearer; }

    private HttpURLConnection open(String method,String path,String bearerToken) throws IOException {
        // Redirects are not followed, so a 3xx response becomes an error.
        HttpURLConnection c=factory.open(new URL(ORIGIN+path)); c.setInstanceFollowRedirects(false); c.setConnectTimeout(10000); c.setReadTimeout(20000); c.setRequestMethod(method); c.setUseCaches(false); c.setRequestProperty("Accept","application/json");
        if(bearerToken != null) c.setRequestProperty("Authorization","Bearer "+bearerToken);
        // Tracked so cancelStreams can disconnect requests still in flight.
        connections.add(c); return c;
    }
    private JSONObject json(String method,String path,JSONObject body,String bearerToken) throws Exception {
        HttpURLConnection c=open(method,path,bearerToken);
        try{
            if(body!=null){
                byte[] a=body.toString().getBytes(StandardCharsets.UTF_8); c.setDoOutput(true); c.setFixedLengthStreamingMode(a.length); c.setRequestProperty("Content-Type","application/json");
                try(OutputStream o=c.getOutputStream()){ o.write(a); }
            }
            // Listed statuses pass through as they are, and any other non-2xx becomes 502. For
            // example, 500 becomes 502 and 429 stays 429.
            int s=c.getResponseCode(); if(s<200||s>=300) throw new ApiException(Arrays.asList(400,401,404,409,429).contains(s)?s:502);
            String type=c.getContentType(); if(type==null||!type.toLowerCase(Locale.ROOT).startsWith("application/json")) throw new ApiException(502);
            // On top of the 20-second per-read timeout, the whole body must arrive within 45
            // seconds. Both this deadline and the 2 MiB cap are checked after each read.
            ByteArrayOutputStream out=new ByteArrayOutputStream(); byte[] b=new byte[32768]; long deadline=System.nanoTime()+45_000_000_000L;
            try(InputStream in=c.getInputStream()){ int r; while((r=in.read(b))!=-1){ if(out.size()+r>BODY_LIMIT||System.nanoTime()>deadline) throw new ApiException(502); out.write(b,0,r);} }
            return new JSONObject(out.toString("UTF-8"));
        }finally{ connections.remove(c); c.disconnect(); }
    }
    // Reads one CRLF-terminated ASCII line; n[0] counts bytes read across all header lines.
    private static String line(InputStream in,int[]n) throws IOException { ByteArrayOutputStream b=new ByteArrayOutputStream(); int p=-1,c; while((c=in.read())>=0){ if(++n[0]>HEADER_LIMIT) throw new IOException(); if(c=='\n'){ if(p!='\r') throw new IOException(); byte[] a=b.toByteArray(); return new String(a,0,a.length-1,StandardCharsets.US_ASCII);} if(c==0||c>127) throw new IOException(); b.write(c); p=c; } throw new EOFException(); }

    static String streamTarget(String route,String query) throws ApiException {
        // substring(8) later strips "/stream/", leaving the 48-hex session id.
        if(!route.matches("/stream/[a-f0-9]{48}")) throw new ApiException(404);
        Map<String,String> p=new HashMap<>(); if(query==null||query.length()>512) throw new ApiException(400);
        // Each piece needs exactly one '=', and repeated keys are rejected. A trailing '&' yields
        // an empty piece that splits to length 1 and fails.
        for(String piece:query.split("&",-1)){ String[] keyValue=piece.split("=",-1); if(keyValue.length!=2||p.put(keyValue[0],keyValue[1])!=null) throw new ApiException(400); }
        // file accepts 0..100000 without leading zeros. start accepts up to 604800 seconds with at
        // most three decimals, so "12.5" passes and "012" fails.
        for(Map.Entry<String,String> e:p.entrySet()){ String k=e.getKey(),v=e.getValue(); boolean ok; if("file".equals(k)) ok=v.matches("0|[1-9][0-9]{0,5}")&&Integer.parseInt(v)<=100000; else if("inspect".equals(k)) ok="1".equals(v); else if("audio".equals(k)) ok="aac".equals(v); else if("video".equals(k)) ok="h264".equals(v); else if("start".equals(k)) ok=v.matches("(?:0|[1-9][0-9]{0,5})(?:\\.[0-9]{1,3})?")&&Double.parseDouble(v)<=604800; else ok=false; if(!ok) throw new ApiException(400); }
        // file is required. inspect allows only file alongside it. video or start requires
        // audio=aac.
        if(!p.containsKey("file")||(p.containsKey("inspect")&&p.size()!=2)||((p.containsKey("video")||p.containsKey("start"))&&!"aac".equals(p.get("audio")))) throw new ApiException(400);
        // The original query is forwarded unchanged. For example, file=3&inspect=1 on a valid
        // route maps to PREFIX/sessions/<id>/stream?file=3&inspect=1.
        return PREFIX+"/sessions/"+route.substring(8)+"/stream?"+query;
    }

    // Proxies one local HTTP request from the player to the authorized upstream stream.
    private void serve(Socket socket){
        // headers records whether a response head was written, so the error path sends its status
        // (an ApiException's, else 503) only before that point.
        HttpURLConnection c=null; boolean headers=false;
        try{
            // n is shared across all lines, so the request line and headers together stay within
            // HEADER_LIMIT.
            int[] n=new int[1]; InputStream in=socket.getInputStream(); String[] r=line(in,n).split(" ",-1);
            if(r.length!=3||(!r[0].equals("GET")&&!r[0].equals("HEAD"))||!r[2].equals("HTTP/1.1")) throw new ApiException(400);
            // Names are lowercased and duplicates are rejected. The empty line ends the headers.
            Map<String,String> h=new HashMap<>(); for(String x=line(in,n);!x.isEmpty();x=line(in,n)){ int i=x.indexOf(':'); if(i<1||h.put(x.substring(0,i).toLowerCase(Locale.ROOT),x.substring(i+1).trim())!=null) throw new ApiException(400); }
            if(!("127.0.0.1:"+listener.getLocalPort()).equals(h.get("host"))||h.containsKey("transfer-encoding")||h.containsKey("content-length")||(h.containsKey("origin")&&!"http://localhost".equals(h.get("origin")))) throw new ApiException(403);
            // The path must begin with the secret from connect, or the reply is 404.
            String prefix="/"+localToken; if(!r[1].startsWith(prefix+"/stream/")) throw new ApiException(404);
            // authorization fails with 404 unless the route's id is the current session, and it
            // returns the bearer.
            String path=r[1].substring(prefix.length()); int q=path.indexOf('?'); if(q<0) throw new ApiException(400); String route=path.substring(0,q), target=streamTarget(route,path.substring(q+1)), token=authorization(route.substring(8));
            // Only single ranges such as bytes=0-, bytes=100-199 or bytes=-500 are allowed.
            String range=h.get("range"); if(range!=null&&!range.matches("bytes=(?:[0-9]{1,16}-[0-9]{0,16}|-[0-9]{1,16})")) throw new ApiException(400);
            // HEAD is forwarded as HEAD. An upstream 401 passes through, and any other status
            // besides 200 or 206 becomes 502.
            c=open(r[0],target,token); if(range!=null) c.setRequestProperty("Range",range); int s=c.getResponseCode(); if(s!=200&&s!=206) throw new ApiException(s==401?401:502);
            // A 206 must carry Content-Range, and the content type must be video, audio,
            // octet-stream or JSON.
            if(s==206&&c.getHeaderField("Content-Range")==null) throw new ApiException(502); String type=c.getContentType(); if(type==null||!type.matches("(?i)(video/[a-z0-9.+-]+|audio/[a-z0-9.+-]+|application/(octet-stream|json))(;[^\\r\\n]*)?")) throw new ApiException(502);
            // The reason phrase is always "OK", including for 206.
            StringBuilder o=new StringBuilder("HTTP/1.1 "+s+" OK\r\nConnection: close\r\nCache-Control: no-store\r\nAccess-Control-Allow-Origin: http://localhost\r\nContent-Type: "+type+"\r\n");
            // Only these three headers are copied, each after a strict format check.
            for(String key:new String[]{"Content-Length","Content-Range","Accept-Ranges"}){ String v=c.getHeaderField(key); if(v!=null){ if(!v.matches(key.equals("Content-Length")?"[0-9]{1,16}":key.equals("Content-Range")?"bytes [0-9]{1,16}-[0-9]{1,16}/[0-9]{1,16}":"bytes")) throw new ApiException(502); o.append(key).append(": ").append(v).append("\r\n"); } }
            OutputStream out=socket.getOutputStream(); out.write((o+"\r\n").getBytes(StandardCharsets.US_ASCII)); headers=true;
            if(r[0].equals("HEAD")) return;
            // The copy ends when upstream finishes or when cancelStreams closes the socket or
            // connection.
            try(InputStream body=c.getInputStream()){ byte[] b=new byte[32768]; int size; while((size=body.read(b))!=-1) out.write(b,0,size); }
        }catch(Exception error){ if(!headers&&!socket.isClosed()){ try{ socket.getOutputStream().write(("HTTP/1.1 "+(error instanceof ApiException api?api.status:503)+" Unavailable\r\nConnection: close\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.US_ASCII)); }catch(IOException ignored){} }
        }finally{ if(c!=null){ connections.remove(c); c.disconnect(); } sockets.remove(socket); try{ socket.close(); }catch(IOException ignored){} }
    }
    private void cancelStreams(){ for(Socket socket:sockets) try{ socket.close(); }catch(IOException ignored){} for(HttpURLConnection connection:connections) connection.disconnect(); }
    /**
     * Not synchronized, so the plugin can cut streams without waiting for a JSON call that holds
     * the lock. shutdownNow also interrupts the pool threads.
     */
    void closeStreams(){ ServerSocket server=listener; if(server!=null) try{ server.close(); }catch(IOException ignored){} cancelStreams(); streams.shutdownNow(); }
    /**
     * Stopping the session is best effort. closed is set even if stop fails, so later calls get
     * 503.
     */
    synchronized void close(){ if(closed) return; try{ if(session!=null) stop(session); }catch(Exception ignored){} finally{ closed=true; bearer=null; session=null; closeStreams(); } }

    static final class ApiException extends IOException { final int status; ApiException(int s){ super("native_request_failed"); status=s; } }
    interface ConnectionFactory { HttpURLConnection open(URL url) throws IOException; }
}

/*
 * Performs the app's HTTP(S) traffic off the main thread and turns responses into strings, JSON
 * values, byte arrays or streamed M3U lines. Every fetch goes through openConnection, which
 * follows redirects by hand, drops credential headers when the host changes and keeps a fixed set
 * of HTTPS hosts from being sent to HTTP. The request, fetchBytes and streamM3u methods add
 * retries, size limits and gzip decoding on top, and request also maps failures to LoadException
 * codes and user messages. Work is queued on a shared cached thread pool, and results can be
 * posted back through a main-looper Handler; once shutdown is set, new tasks and posts are
 * dropped. URLs are cleaned by encodeUrl and may be rewritten by stubbed to point at a local
 * server named by a system property.
 */
package app.iptv;

import android.os.Build;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.update.CodecHelper;
import shop.narutoonline.red.android.MainActivity;
import shop.narutoonline.red.android.MatchAlarmHelper;

// Camada de rede: requisições HTTP(S) com redirecionamento manual, gzip, limite de tamanho e novas tentativas.
@SuppressWarnings("unchecked")
public final class ApiClient {

  /**
   * Size cap for fetchJson bodies, 192 MiB; readLimited throws as soon as the bytes read would go
   * past it.
   */
  private static final int MAX_JSON_BYTES = 192 * 1024 * 1024;
  /**
   * streamM3u skips, rather than fails on, any line longer than this many chars.
   */
  private static final int MAX_M3U_LINE_CHARS = 64 * 1024;
  /**
   * Redirect hops allowed by request; fetchBytes and streamM3u pass their own counts of 4 and 5.
   */
  private static final int MAX_REDIRECTS = 5;

  // Executor compartilhado para as tarefas de rede.
  public final java.util.concurrent.ExecutorService executor =
      java.util.concurrent.Executors.newCachedThreadPool();
  /**
   * Bound to the main looper and used by runOnMain when it is called from another thread.
   */
  public final android.os.Handler mainHandler =
      new android.os.Handler(android.os.Looper.getMainLooper());
  /**
   * Once true, executeInBackground, submitTask and runOnMain return without running or queuing
   * anything.
   */
  public volatile boolean shutdown = false;
  public final String userAgent;
  /**
   * A null value means connections keep the platform's default SSL socket factory.
   */
  public final javax.net.ssl.SSLSocketFactory sslFactory;

  /**
   * Builds the User-Agent once from the installed version name and the TV or mobile form. On API
   * 28 and lower it also asks MatchAlarmHelper for an SSL socket factory.
   */
  public ApiClient(MainActivity activity, boolean forceWebTransport) {
    // Fallback used when the package lookup fails or gives no version name.
    String appVersion = "1.0.0";
    try {
      android.content.pm.PackageInfo info = activity.getPackageManager()
          .getPackageInfo(activity.getPackageName(), 0);
      if (info != null && info.versionName != null && !info.versionName.isEmpty()) {
        appVersion = info.versionName;
      }
    } catch (Exception ignored) {
      // Usa a versão padrão se o sistema não informar.
    }
    // forceWebTransport picks both the "Android TV"/"Mobile" platform token and the form value
    // "tv"/"mobile", so the two always agree.
    userAgent = CodecHelper.appendTwo(
        new StringBuilder("NovaNative/1.0 (Linux; Android " + Build.VERSION.RELEASE
        + (forceWebTransport ? "; Android TV" : "; Mobile")
        + ") NovaApp/android/" + appVersion + " NovaForm/"),
        (forceWebTransport ? "tv" : "mobile"),
        " NovaMedia/1");
    javax.net.ssl.SSLSocketFactory factory = null;
    // Any failure leaves factory null, so older devices fall back to the default factory instead
    // of failing construction.
    if (Build.VERSION.SDK_INT <= 28) {
      try {
        factory = MatchAlarmHelper.getSslSocketFactory(activity);
      } catch (Exception ignored) {}
    }
    sslFactory = factory;
  }

  /**
   * After shutdown, or if the pool rejects the task, the task is silently dropped.
   */
  public final void executeInBackground(Runnable task) {
    if (shutdown) return;
    try {
      executor.execute(task);
    } catch (java.util.concurrent.RejectedExecutionException ignored) {
      // Executor encerrado: a tarefa é descartada.
    }
  }

  /**
   * Wraps the operation and callback in a DispatchTask bound to this client, then queues it under
   * the same drop rules as executeInBackground.
   */
  public final void submitTask(final Callable operation, final LoadCallback callback) {
    if (shutdown) return;
    try {
      executor.execute(new DispatchTask(this, operation, callback));
    } catch (java.util.concurrent.RejectedExecutionException ignored) {
      // Executor encerrado: a tarefa é descartada.
    }
  }

  public final void runOnMain(Runnable task) {
    if (shutdown) return;
    // On the main thread the task runs inline and finishes before this returns; from any other
    // thread it is posted and runs later.
    if (Looper.myLooper() == Looper.getMainLooper()) task.run();
    else mainHandler.post(task);
  }

  /**
   * Returns the first JSON value in the body, which may be an object, an array or a primitive.
   * Unparsable text becomes INVALID_JSON with status 502.
   */
  public final Object fetchJson(String path, int timeoutMs) throws LoadException {
    String raw = request("GET", path, null, null, timeoutMs, MAX_JSON_BYTES).trim();
    // JSONTokener fails on a leading byte-order mark, so the mark is dropped and the rest is
    // trimmed again.
    if (raw.startsWith("\uFEFF")) raw = raw.substring(1).trim();
    try {
      return new JSONTokener(raw).nextValue();
    } catch (JSONException e) {
      throw new LoadException("INVALID_JSON", "Resposta inv\u00e1lida do servidor.", 502);
    }
  }

  public final JSONObject fetchJsonObject(String path, int timeoutMs) throws LoadException {
    Object value = fetchJson(path, timeoutMs);
    // Any non-object top-level value, such as an array, is rejected as INVALID_JSON.
    if (!(value instanceof JSONObject)) throw new LoadException("INVALID_JSON", "Resposta inesperada do servidor.", 502);
    return (JSONObject) value;
  }

  public final String postJson(String path, LinkedHashMap headers, JSONObject payload, int timeoutMs) throws LoadException {
    // Makes a single attempt, because request retries only GET; the response is capped at 16 MiB.
    return request("POST", path, headers, payload.toString(), timeoutMs, 16 * 1024 * 1024);
  }

  /**
   * Makes up to two attempts. Unlike request, it throws plain IOException, and the caller chooses
   * the size cap.
   */
  public final byte[] fetchBytes(String path, int timeoutMs, int maxBytes) throws IOException {
    IOException last = null;
    for (int attempt = 1; attempt <= 2; attempt++) {
      HttpURLConnection connection = null;
      try {
        connection = openConnection("GET", path, null, null, timeoutMs, 4);
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
          // On the first attempt, 429, 500, 502-504 and 520-526 wait 250 ms and retry; any other
          // non-2xx code throws "HTTP <code>".
          if ((code == 429 || code == 500 || code == 502 || code == 503 || code == 504
              || (code >= 520 && code <= 526)) && attempt == 1) {
            sleepQuietly(250);
            continue;
          }
          throw new IOException("HTTP " + code);
        }
        return readLimited(wrapGzipStream(connection, connection.getInputStream()), maxBytes);
      } catch (SSLException e) {
        throw e;
      } catch (IOException e) {
        last = e;
        String message = e.getMessage();
        // The "HTTP <code>" exception thrown above lands here. A message starting "HTTP 4" is a
        // client error and is not retried, while any other first-attempt failure, such as "HTTP
        // 501", waits 250 ms and retries.
        boolean clientHttp = message != null && message.startsWith("HTTP 4");
        if (attempt == 1 && !clientHttp) { sleepQuietly(250); continue; }
        throw e;
      } finally {
        if (connection != null) connection.disconnect();
      }
    }
    throw last == null ? new IOException("NETWORK") : last;
  }

  /**
   * Reads the whole stream into memory and checks the size before each write, so exactly maxBytes
   * is allowed. With a 100-byte cap and 90 bytes held, a 16-byte read throws, while a 10-byte read
   * fits.
   */
  public static byte[] readLimited(InputStream input, int maxBytes) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream(8192);
    byte[] buffer = new byte[16384];
    int read;
    while ((read = input.read(buffer)) != -1) {
      if (output.size() + read > maxBytes) throw new IOException("Resposta excede o limite permitido.");
      output.write(buffer, 0, read);
    }
    return output.toByteArray();
  }

  /**
   * Returns a connection whose response code has already been read, after following redirects by
   * hand; callers disconnect it in their finally blocks.
   */
  public final HttpURLConnection openConnection(String method, String rawUrl, Map headers, byte[] body,
                                           int timeoutMs, int redirects) throws IOException {
    // The URL goes through stubbed before encodeUrl, so with the stub property set the request is
    // sent to the local server.
    URL url = new URL(encodeUrl(stubbed(rawUrl)));
    String originalHost = url.getHost();
    String originalProtocol = url.getProtocol();
    if (!"https".equalsIgnoreCase(originalProtocol) && !"http".equalsIgnoreCase(originalProtocol))
      throw new IOException("Protocolo não permitido.");
    // The headers are copied so credential headers can be removed on a cross-host hop without
    // changing the caller's map.
    Map mutableHeaders = headers == null ? null : new LinkedHashMap(headers);
    String currentMethod = method;
    byte[] currentBody = body;
    while (true) {
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    if (connection instanceof HttpsURLConnection && sslFactory != null)
      ((HttpsURLConnection) connection).setSSLSocketFactory(sslFactory);
    // Redirects are handled in this loop so that each hop's protocol, host and headers can be
    // checked.
    connection.setInstanceFollowRedirects(false);
    connection.setUseCaches(false);
    // The connect timeout is capped at 15 s; the read timeout uses the full value.
    connection.setConnectTimeout(Math.min(15000, timeoutMs));
    connection.setReadTimeout(timeoutMs);
    connection.setRequestMethod(currentMethod);
    connection.setRequestProperty("User-Agent", userAgent);
    connection.setRequestProperty("Accept-Encoding", "gzip");
    if (mutableHeaders != null) {
      Set<Map.Entry<String, String>> entries = mutableHeaders.entrySet();
      for (Map.Entry<String, String> entry : entries) {
        if (entry.getKey() != null && entry.getValue() != null)
          connection.setRequestProperty(entry.getKey(), entry.getValue());
      }
    }
    if (currentBody != null) {
      // Content-Type is set after the caller's headers, so a request with a body is always
      // labelled UTF-8 JSON.
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      connection.setDoOutput(true);
      // Fixed-length mode sends the body with a known length instead of buffering it first.
      connection.setFixedLengthStreamingMode(currentBody.length);
      try (OutputStream out = connection.getOutputStream()) {
        // try-with-resources: fecha o fluxo de saída após escrever.
        out.write(currentBody);
      }
    }
    int code = connection.getResponseCode();
    // Because && binds tighter than ||, this returns for any non-redirect code, and also for a
    // redirect once the hop budget reaches 0, handing the 3xx response to the caller.
    if (code != 301 && code != 302 && code != 303 && code != 307 && code != 308 || redirects <= 0)
      return connection;
    String location = connection.getHeaderField("Location");
    // A redirect with no Location header is returned as is.
    if (location == null || location.isEmpty()) return connection;
    String previousHost = url.getHost();
    connection.disconnect();
    url = new URL(encodeUrl(stubbed(new URL(url, encodeUrl(location)).toString())));
    String redirectProtocol = url.getProtocol();
    if (!"https".equalsIgnoreCase(redirectProtocol) && !"http".equalsIgnoreCase(redirectProtocol))
      throw new IOException("Protocolo não permitido.");
    // Os hosts próprios acessados por https não podem ser redirecionados para http.
    if ("https".equalsIgnoreCase(originalProtocol) && originalHost != null &&
        ("nova.example".equalsIgnoreCase(originalHost) || "www.nova.example".equalsIgnoreCase(originalHost)
        || "panel.nova.example".equalsIgnoreCase(originalHost)
        || "nova.store.example".equalsIgnoreCase(originalHost)
        || "panel-nova.store.example".equalsIgnoreCase(originalHost))
        && !"https".equalsIgnoreCase(redirectProtocol))
      throw new IOException("Redirecionamento inseguro bloqueado.");
    // Hosts are compared without regard to case, and a null host on either side counts as a change
    // of host.
    String redirectHost = url.getHost();
    // Cabeçalhos de credenciais não seguem um redirecionamento para outro host.
    if (mutableHeaders != null && !mutableHeaders.isEmpty() && (previousHost == null || redirectHost == null || !previousHost.equalsIgnoreCase(redirectHost))) {
      Iterator iterator = mutableHeaders.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry entry = (Map.Entry) iterator.next();
        String key = (String) entry.getKey();
        if (key != null && ("Authorization".equalsIgnoreCase(key) || "Cookie".equalsIgnoreCase(key)
            || "X-DAL-Token".equalsIgnoreCase(key) || "X-DAL-Device-Key".equalsIgnoreCase(key)
            || "X-CSRF-Token".equalsIgnoreCase(key))) iterator.remove();
      }
    }
    // Each hop uses one unit of the budget. 301, 302, 307 and 308 repeat the same method and body,
    // while 303 switches to GET with no body.
    --redirects;
    if (code == 303) { currentMethod = "GET"; currentBody = null; }
    }
  }

  /**
   * Returns the UTF-8 body for 2xx and throws LoadException for every other outcome. GET gets two
   * attempts and other methods get one.
   */
  public final String request(String method, String path, LinkedHashMap headers, String body,
                         int timeoutMs, int maxBytes) throws LoadException {
    int attempts = "GET".equalsIgnoreCase(method) ? 2 : 1;
    for (int attempt = 1; attempt <= attempts; attempt++) {
      HttpURLConnection connection = null;
      try {
        byte[] bytes = body == null ? null : body.getBytes("UTF-8");
        connection = openConnection(method, path, headers, bytes, timeoutMs, MAX_REDIRECTS);
        int code = connection.getResponseCode();
        // For codes 400 and up, the body comes from the error stream, which can be null and then
        // leaves response empty.
        InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        String response = "";
        if (stream != null) {
          try (InputStream source = wrapGzipStream(connection, stream)) {
            response = new String(readLimited(source, maxBytes), "UTF-8");
          } catch (IOException e) {
            // Falha ao ler o corpo de uma resposta de erro não impede o tratamento do código HTTP.
            if (code < 400) throw e;
          }
        }
        if (code >= 200 && code < 300) return response;
        // Nova tentativa somente para indisponibilidade transitória de um GET.
        boolean retryable = "GET".equalsIgnoreCase(method) &&
            (code == 502 || code == 503 || code == 504);
        if (retryable && attempt < attempts) {
          sleepQuietly(350);
          continue;
        }
        // In error mapping, a JSON body's "error" field wins over "code", and a non-blank
        // "message" replaces the default text. For example, {"code":"EXPIRED"} with status 403
        // gives errorCode EXPIRED and the generic message. Unparsable JSON keeps HTTP_<code>.
        String errorCode = "HTTP_" + code;
        String message = "N\u00e3o foi poss\u00edvel carregar. Tente novamente.";
        if (!response.isEmpty() && response.trim().startsWith("{")) {
          try {
            JSONObject error = new JSONObject(response);
            if (error.has("error") && !error.isNull("error"))
              errorCode = error.optString("error", errorCode);
            else if (error.has("code") && !error.isNull("code"))
              errorCode = error.optString("code", errorCode);
            if (error.has("message") && !error.isNull("message")) {
              String serverMessage = error.optString("message", "").trim();
              if (!serverMessage.isEmpty()) message = serverMessage;
            }
          } catch (Exception ignored) {}
        }
        // Sem corpo JSON, usa a mensagem padrão do código HTTP.
        else if (code == 401) { errorCode = "UNAUTHORIZED"; message = "Usu\u00e1rio ou senha incorretos."; }
        else if (code == 403) { errorCode = "FORBIDDEN"; message = "Acesso negado pelo servidor."; }
        else if (code == 404) { errorCode = "NOT_FOUND"; message = "Conte\u00fado ou endere\u00e7o n\u00e3o encontrado."; }
        else if (code == 429) { errorCode = "RATE_LIMITED"; message = "Muitas tentativas. Aguarde alguns segundos."; }
        else if (code >= 500 && code <= 599) { errorCode = "SERVER_ERROR"; message = "Servidor temporariamente indispon\u00edvel. Tente novamente."; }
        throw new LoadException(errorCode, message, code);
      } catch (LoadException e) {
        throw e;
      } catch (SocketTimeoutException e) {
        // Timeouts get their own TIMEOUT code; on the first GET attempt they wait 350 ms and retry
        // instead.
        if (attempt >= attempts) throw new LoadException("TIMEOUT", "A conex\u00e3o demorou para responder. Tente novamente.", 0);
        sleepQuietly(350);
      } catch (Exception e) {
        // Failures listed by isRetryable get one more try for GET. Anything else, or a second
        // failure, goes through toApiError.
        if (attempt < attempts && isRetryable(e)) sleepQuietly(350);
        else throw toApiError(e);
      } finally {
        if (connection != null) connection.disconnect();
      }
    }
    throw new LoadException("NETWORK", "Falha de conex\u00e3o. Verifique sua internet.", 0);
  }

  /**
   * Hands the playlist to the listener one line at a time instead of buffering it, with two
   * attempts and up to 5 redirects.
   */
  public final void streamM3u(String path, int timeoutMs, MessageListener listener) throws LoadException {
    for (int attempt = 1; attempt <= 2; attempt++) {
      HttpURLConnection connection = null;
      boolean received = false;
      try {
        connection = openConnection("GET", path, null, null, timeoutMs, 5);
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
          // 502-504 on the first attempt wait 350 ms and retry; any other non-2xx code fails with
          // HTTP_<code>.
          if ((code == 502 || code == 503 || code == 504) && attempt < 2) {
            sleepQuietly(350);
            continue;
          }
          throw new LoadException("HTTP_" + code, "N\u00e3o foi poss\u00edvel carregar a lista M3U.", code);
        }
        try (InputStream input = wrapGzipStream(connection, connection.getInputStream());
             java.io.BufferedReader reader = new java.io.BufferedReader(
                 new java.io.InputStreamReader(input, "UTF-8"), 32768)) {
          String line;
          while ((line = reader.readLine()) != null) {
            // Set once any line has been read, so a failure partway through the stream is not
            // retried, since a retry would deliver the same lines to the listener again.
            received = true;
            // Overlong lines are dropped silently but still count as received.
            if (line.length() > MAX_M3U_LINE_CHARS) continue;
            // A byte-order mark is stripped from any line that starts with one, not only the first
            // line.
            if (line.startsWith("\uFEFF")) line = line.substring(1);
            listener.onMessage(line);
          }
        }
        return;
      } catch (LoadException e) {
        throw e;
      } catch (Exception e) {
        // Any failure that is not a LoadException, including one thrown by the listener, ends as
        // NETWORK unless it is retryable and happened before the first line.
        if (!received && attempt < 2 && isRetryable(e)) sleepQuietly(350);
        else throw new LoadException("NETWORK", "Falha ao ler playlist M3U.", 0);
      } finally {
        if (connection != null) connection.disconnect();
      }
    }
  }

  /**
   * With the system property dalred.stubs set (the local stubs server's base URL), an absolute
   * http(s) URL to any host other than 127.0.0.1/localhost becomes
   * "<base>/<host>[:port]<path and query>". Unset, or any other URL, comes back unchanged.
   */
  public static String stubbed(String url) {
    String base = System.getProperty("dalred.stubs");
    if (base == null || base.trim().isEmpty() || url == null) return url;
    try {
      URL parsed = new URL(url.trim());
      String host = parsed.getHost();
      if (!"http".equalsIgnoreCase(parsed.getProtocol()) && !"https".equalsIgnoreCase(parsed.getProtocol())) return url;
      if (host == null || host.isEmpty() || "127.0.0.1".equals(host) || "localhost".equalsIgnoreCase(host)) return url;
      return ContentRepository.trimTrailingSlash(base) + "/" + host + (parsed.getPort() != -1 ? ":" + parsed.getPort() : "") + parsed.getFile();
    } catch (java.net.MalformedURLException e) {
      return url;
    }
  }

  /**
   * Lists the socket-level failures that request and streamM3u treat as worth one more try.
   */
  public static boolean isRetryable(Exception error) {
    return error instanceof SocketTimeoutException || error instanceof java.net.ConnectException
        || error instanceof java.io.EOFException || error instanceof java.net.UnknownHostException
        || error instanceof java.net.SocketException;
  }

  public static void sleepQuietly(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      // Restores the interrupt flag so callers can still see the interruption; the sleep simply
      // ends early.
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Walks the cause chain at most 12 levels, which also stops on a cyclic chain. The first
   * UnknownHostException or SSL/certificate error found decides the code; otherwise the result is
   * NETWORK.
   */
  public static LoadException toApiError(Exception error) {
    Throwable cause = error;
    int guard = 0;
    while (cause != null && guard++ < 12) {
      if (cause instanceof java.net.UnknownHostException) {
        return new LoadException("DNS_NOT_FOUND", "Servidor n\u00e3o encontrado. Verifique sua internet ou o DNS.", 0);
      }
      if (cause instanceof javax.net.ssl.SSLException ||
          cause instanceof java.security.cert.CertificateException) {
        return new LoadException("SSL_ERROR", "Falha de certificado seguro. Verifique a data e hora do aparelho.", 0);
      }
      cause = cause.getCause();
    }
    return new LoadException("NETWORK", "Falha de conex\u00e3o. Verifique sua internet.", 0);
  }

  public static String encodeSegment(String value) {
    // URLEncoder turns "/" into %2F, which is then encoded again as %252F, so "a/b c" becomes
    // "a%252Fb%20c".
    return urlEncode(value).replace("%2F", "%252F");
  }

  public static String urlEncode(String value) {
    try {
      // URLEncoder writes a space as '+', which is replaced with %20. A literal '+' is already %2B
      // and is not affected, and null encodes as "".
      return URLEncoder.encode(value == null ? "" : value, "UTF-8").replace("+", "%20");
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * Escapes only characters that URL parsing or servers reject, leaving '%' and the reserved
   * delimiters alone, so already-encoded URLs pass through unchanged. Null or blank input gives
   * "".
   */
  public static String encodeUrl(String value) {
    if (value == null) return "";
    String clean = value.trim();
    if (clean.isEmpty()) return "";
    StringBuilder out = new StringBuilder(clean.length() + 8);
    for (int i = 0; i < clean.length(); i++) {
      char ch = clean.charAt(i);
      switch (ch) {
        case ' ': out.append("%20"); break;
        case '"': out.append("%22"); break;
        case '<': out.append("%3C"); break;
        case '>': out.append("%3E"); break;
        case '`': out.append("%60"); break;
        case '{': out.append("%7B"); break;
        case '|': out.append("%7C"); break;
        case '}': out.append("%7D"); break;
        case '[': out.append("%5B"); break;
        case ']': out.append("%5D"); break;
        case '^': out.append("%5E"); break;
        default:
          // Characters above '~' are written as their UTF-8 bytes in uppercase hex, so é becomes
          // %C3%A9.
          if (ch > 126) {
            try {
              byte[] bytes = String.valueOf(ch).getBytes("UTF-8");
              for (byte b : bytes) {
                int value2 = b & 0xFF;
                out.append('%').append(Character.toUpperCase(Character.forDigit(value2 >>> 4 & 15, 16)));
                out.append(Character.toUpperCase(Character.forDigit(value2 & 15, 16)));
              }
            } catch (Exception e) {
              out.append(ch);
            }
          } else out.append(ch);
          break;
      }
    }
    return out.toString();
  }

  /**
   * Because openConnection sets Accept-Encoding itself, a gzip reply is decoded here, based on the
   * Content-Encoding header; any other encoding is returned as is.
   */
  public static InputStream wrapGzipStream(HttpURLConnection connection, InputStream source) throws IOException {
    String encoding = connection.getContentEncoding();
    return encoding != null && "gzip".equalsIgnoreCase(encoding.trim()) ? new java.util.zip.GZIPInputStream(source) : source;
  }
}

/*
 * Checks whether traffic really flows through the Android VPN Network and what the outside world
 * sees through it. Every DNS lookup goes through resolveExactNetworkAddresses on that Network, and
 * every request uses either an OkHttp client built on the Network's socket factory or
 * Network.openConnection, so no probe uses the default route. Reachability races the two TARGETS
 * under one deadline and stores per-attempt stages in lastReachabilityDetail. probeDetailed reads
 * the egress IPv4 and country, while the Google probe fetches several endpoints in parallel and
 * checks the visible country against policy, caching it per route key.
 */
package com.aldefen.tunnel.core;

import android.net.DnsResolver;
import android.net.Network;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.Dns;
import okhttp3.EventListener;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import okio.Timeout;

/**
 * Reachability and Google service probes. Calls are explicitly bound to the
 * Android owned VPN Network.
 */
final class SystemVpnApplicationProbe {
    /**
     * Default cap on characters read from a response body; probeDetailed reads through the
     * two-argument readBody, which applies it.
     */
    private static final int MAX_BODY_CHARS = 8_192;
    /**
     * Cap for the Terms page only, 768 × 1024 = 786,432 characters, so the whole page can be read
     * for country parsing while memory stays bounded.
     */
    private static final int MAX_TERMS_BODY_CHARS = 768 * 1_024;
    private static final String CLOUDFLARE_TRACE = "https://www.cloudflare.com/cdn-cgi/trace";
    private static final String IPIFY = "https://api.ipify.org/";
    private static final String GOOGLE_204 = "https://www.google.com/generate_204";
    private static final String GSTATIC_204 =
            "https://connectivitycheck.gstatic.com/generate_204";
    private static final String GEMINI = "https://gemini.google.com/";
    private static final String PLAY = "https://play.googleapis.com/";
    private static final String GOOGLE_TERMS = "https://policies.google.com/terms?hl=en";
    /**
     * Order matters: probeDetailed tries these one after another and returns on the first usable
     * answer, so the trace endpoint is asked before ipify.
     */
    private static final String[] TARGETS = {CLOUDFLARE_TRACE, IPIFY};
    /**
     * Shared by every DnsResolver query to run its callbacks; the threads are daemons so a stuck
     * lookup does not keep the process alive.
     */
    private static final ExecutorService DNS_CALLBACK_EXECUTOR =
            Executors.newFixedThreadPool(2, runnable -> {
                Thread thread = new Thread(runnable, "aldefen-vpn-dns");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Remembers one Network and the target that last succeeded on it; a probe for any other
     * Network ignores it and starts with the trace endpoint.
     */
    private static volatile PreferredOrigin preferredOrigin;
    /**
     * Overwritten by each reachability race, so it only describes the most recent run from any
     * thread.
     */
    private static volatile String lastReachabilityDetail = "not_run";
    // Last Google-visible country per route key; only stored when it matches the expectation.
    private static final GoogleCountryObservationCache GOOGLE_COUNTRY_CACHE =
            new GoogleCountryObservationCache();

    enum Result { SUCCESS, FAILURE, UNSUPPORTED }

    /**
     * Egress evidence from probeDetailed: an HTTP status plus the public IPv4 and country as seen
     * from outside the tunnel.
     */
    static final class Proof {
        final Result result;
        final boolean dnsOk;
        final boolean httpsOk;
        final int httpStatus;
        final String observedIp;
        final String observedCc;
        final String source;

        /**
         * Normalizes inputs so readers never see null: a null result becomes FAILURE, strings are
         * trimmed and the country code is upper-cased.
         */
        Proof(Result result, boolean dnsOk, boolean httpsOk, int httpStatus,
              String observedIp, String observedCc, String source) {
            this.result = result == null ? Result.FAILURE : result;
            this.dnsOk = dnsOk;
            this.httpsOk = httpsOk;
            this.httpStatus = httpStatus;
            this.observedIp = observedIp == null ? "" : observedIp.trim();
            this.observedCc = observedCc == null
                    ? "" : observedCc.trim().toUpperCase(Locale.ROOT);
            this.source = source == null ? "" : source.trim();
        }

        /**
         * Builds a failed proof with no status, address, country or source, keeping only whether
         * any DNS answer was seen.
         */
        static Proof failure(Result result, boolean dnsOk) {
            return new Proof(result, dnsOk, false, 0, "", "", "");
        }
    }

    /**
     * Summary of the Google service probe: one flag per endpoint, the country Google appears to
     * see, the expected country and a compact status line.
     */
    static final class GoogleGeminiProof {
        final Result result;
        final boolean google204Ok;
        final boolean gstatic204Ok;
        final boolean geminiHttpsOk;
        final boolean playHttpsOk;
        final boolean termsHttpsOk;
        final String visibleCountry;
        final String expectedCountry;
        final String detail;

        GoogleGeminiProof(
                Result result,
                boolean google204Ok,
                boolean gstatic204Ok,
                boolean geminiHttpsOk,
                boolean playHttpsOk,
                boolean termsHttpsOk,
                String visibleCountry,
                String expectedCountry,
                String detail) {
            this.result = result == null ? Result.FAILURE : result;
            this.google204Ok = google204Ok;
            this.gstatic204Ok = gstatic204Ok;
            this.geminiHttpsOk = geminiHttpsOk;
            this.playHttpsOk = playHttpsOk;
            this.termsHttpsOk = termsHttpsOk;
            this.visibleCountry = visibleCountry == null
                    ? "" : visibleCountry.trim();
            this.expectedCountry = expectedCountry == null
                    ? "" : expectedCountry.trim();
            this.detail = detail == null ? "" : detail.trim();
        }
    }

    /**
     * Raw outcome of one fetchService call; status is 0 when no HTTP response arrived.
     */
    private static final class ServiceCheck {
        final boolean dnsOk;
        final boolean permissionDenied;
        final int status;
        final String body;

        ServiceCheck(
                boolean dnsOk,
                boolean permissionDenied,
                int status,
                String body) {
            this.dnsOk = dnsOk;
            this.permissionDenied = permissionDenied;
            this.status = status;
            this.body = body == null ? "" : body;
        }
    }

    private static final class PreferredOrigin {
        final Network network;
        final String target;

        PreferredOrigin(Network network, String target) {
            this.network = network;
            this.target = target;
        }
    }

    /**
     * Answers from a VPN-scoped lookup; a null list is stored as an empty one so hasAnswers can be
     * called without null checks.
     */
    private static final class DnsLookup {
        final List<InetAddress> answers;
        final boolean permissionDenied;
        final boolean unsupported;

        DnsLookup(
                List<InetAddress> answers,
                boolean permissionDenied,
                boolean unsupported) {
            this.answers = answers == null ? Collections.emptyList() : answers;
            this.permissionDenied = permissionDenied;
            this.unsupported = unsupported;
        }

        boolean hasAnswers() { return !answers.isEmpty(); }
    }

    /**
     * Drops the address and country details and keeps only the verdict of probeDetailed.
     */
    static Result probe(Network vpnNetwork, int timeoutMs) {
        return probeDetailed(vpnNetwork, timeoutMs).result;
    }

    /** Resolves DNS on and connects sockets through the exact VPN Network. */
    static Result probeReachability(Network vpnNetwork, int timeoutMs) {
        // A budget below 1 ms is raised to 1 so the deadline always lies in the future.
        return raceReachability(
                vpnNetwork,
                Math.max(1, timeoutMs));
    }

    /** Same race as {@link #probeReachability} with the budget clamped to 250..900 ms. */
    static Result probeReachabilityFast(Network vpnNetwork, int timeoutMs) {
        // Example: 100 ms becomes 250 ms, 5,000 ms becomes 900 ms, and 600 ms passes through
        // unchanged.
        return raceReachability(vpnNetwork, Math.max(250, Math.min(900, timeoutMs)));
    }

    /**
     * Healthy-only data-plane check. Tries the last verified origin for this
     * network first (Cloudflare otherwise) and races a delayed fallback to the
     * other target.
     */
    static Result probeReachabilityHealthy(Network vpnNetwork, int timeoutMs) {
        if (vpnNetwork == null) return Result.FAILURE;
        // Read once into a local because another thread may replace the volatile field while this
        // method runs.
        PreferredOrigin preferred = preferredOrigin;
        String first = preferred != null && vpnNetwork.equals(preferred.network)
                ? preferred.target : CLOUDFLARE_TRACE;
        ReachabilityAttempt primary = new ReachabilityAttempt(vpnNetwork, first);
        ReachabilityAttempt secondary = new ReachabilityAttempt(
                vpnNetwork,
                CLOUDFLARE_TRACE.equals(first) ? IPIFY : CLOUDFLARE_TRACE);
        // HealthyProbeRace receives the whole budget plus a hedge delay derived from that same
        // budget, which it uses to hold back the secondary attempt.
        boolean ok = HealthyProbeRace.firstSuccess(
                primary,
                secondary,
                timeoutMs,
                HealthyProbeRace.hedgeDelayMs(timeoutMs));
        // When both attempts succeed the primary target is kept, so a working preferred origin is
        // not displaced by the fallback.
        if (ok) preferredOrigin = new PreferredOrigin(vpnNetwork,
                primary.verifiedSuccess ? primary.target : secondary.target);
        lastReachabilityDetail = "healthy_staggered budget_ms=" + timeoutMs
                + "; " + primary.detail() + "; " + secondary.detail();
        return ok ? Result.SUCCESS : Result.FAILURE;
    }

    static String lastReachabilityDetail() { return lastReachabilityDetail; }

    /**
     * Unlike the healthy variant, this race starts one attempt per entry of TARGETS and gives each
     * the same budget with no preferred order.
     */
    private static Result raceReachability(Network vpnNetwork, int timeoutMs) {
        if (vpnNetwork == null) return Result.FAILURE;
        List<ReachabilityAttempt> attempts = new ArrayList<>();
        for (String target : TARGETS) attempts.add(new ReachabilityAttempt(vpnNetwork, target));
        boolean ok = BoundedProbeRace.firstSuccess(attempts, timeoutMs);
        StringBuilder detail = new StringBuilder()
                .append("budget_ms=").append(timeoutMs);
        // Each attempt adds provider:stage:outcome:elapsed_ms, so a failed race still shows how
        // far every target got.
        for (ReachabilityAttempt attempt : attempts) detail.append("; ").append(attempt.detail());
        lastReachabilityDetail = detail.toString();
        return ok ? Result.SUCCESS : Result.FAILURE;
    }

    /**
     * Runs one attempt against one target under an absolute deadline shared by DNS and HTTP; the
     * attempt object receives progress and the live Call so the race can cancel it from another
     * thread.
     */
    private static Result probeReachabilityTarget(
            Network network,
            String target,
            long deadlineNanos,
            ReachabilityAttempt attempt) {
        OkHttpClient client = null;
        try {
            URL url = new URL(target);
            // DNS gets whatever remains of the shared deadline, and HTTP later gets what is left
            // after DNS, so the two stages together never exceed it.
            int dnsBudget = remainingMs(deadlineNanos);
            if (dnsBudget <= 0 || attempt.cancelled.get()) return Result.FAILURE;
            attempt.stage = "dns";
            DnsLookup dns = resolveExactNetworkAddresses(
                    network, url.getHost(), dnsBudget);
            if (!dns.hasAnswers()) {
                attempt.outcome = dns.permissionDenied
                        ? "permission_denied" : "no_dns_answer";
                return Result.FAILURE;
            }
            int httpBudget = remainingMs(deadlineNanos);
            if (httpBudget <= 0 || attempt.cancelled.get()) return Result.FAILURE;
            // Only the addresses already resolved on the VPN Network are handed to OkHttp.
            Dns exactDns = hostname -> {
                if (!hostname.equalsIgnoreCase(url.getHost())
                        || attempt.cancelled.get()
                        || remainingMs(deadlineNanos) <= 0) {
                    throw new UnknownHostException(
                            "exact VPN DNS scope expired");
                }
                return dns.answers;
            };
            // The Network socket factory binds every socket to the VPN, and NO_PROXY stops a
            // system proxy from routing around it. A pool with zero idle connections prevents
            // reuse between probes, and with redirects off a 3xx response counts as the answer.
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .socketFactory(network.getSocketFactory())
                    .proxy(Proxy.NO_PROXY)
                    .dns(exactDns)
                    .connectionPool(new ConnectionPool(0, 1, TimeUnit.SECONDS))
                    .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .callTimeout(httpBudget, TimeUnit.MILLISECONDS)
                    .connectTimeout(httpBudget, TimeUnit.MILLISECONDS)
                    .readTimeout(httpBudget, TimeUnit.MILLISECONDS)
                    .eventListener(new EventListener() {
                        @Override
                        public void connectStart(
                                Call call,
                                InetSocketAddress inetSocketAddress,
                                Proxy proxy) {
                            attempt.stage = "tcp";
                        }

                        @Override
                        public void secureConnectStart(Call call) {
                            attempt.stage = "tls";
                        }

                        @Override
                        public void responseHeadersStart(Call call) {
                            attempt.stage = "headers";
                        }
                    });
            client = builder.build();
            Call call = client.newCall(new Request.Builder().url(target)
                    .header("Connection", "close")
                    .header("User-Agent", "AldeFen-SystemVPN-Health/7")
                    .get()
                    .build());
            // Besides the relative timeouts above, the call is tied to the same absolute deadline
            // as the whole attempt.
            Timeout timeout = call.timeout();
            timeout.deadlineNanoTime(deadlineNanos);
            // The call is published before the cancellation check so a cancel arriving in between
            // either sees the call or is seen by this check.
            attempt.activeCall.set(call);
            if (attempt.cancelled.get() || remainingMs(deadlineNanos) <= 0) {
                call.cancel();
                return Result.FAILURE;
            }
            try (Response response = call.execute()) {
                int status = response.code();
                attempt.outcome = "http_" + status;
                // Any HTTP status from 200 to 599 counts as proof that the data plane works,
                // because a server answered through the tunnel; a 503 is success here, while a
                // result that arrives after cancellation or the deadline is not.
                return status >= 200 && status < 600
                        && !attempt.cancelled.get()
                        && remainingMs(deadlineNanos) > 0
                        ? Result.SUCCESS : Result.FAILURE;
            }
        } catch (Exception e) {
            // The exception's simple class name becomes the outcome shown in the detail string.
            attempt.outcome = e.getClass().getSimpleName();
            return Result.FAILURE;
        } finally {
            // getAndSet clears the slot so a later cancel from the race cannot touch a finished
            // call, and the pool is emptied so no socket outlives the attempt.
            Call active = attempt.activeCall.getAndSet(null);
            if (active != null) active.cancel();
            if (client != null) client.connectionPool().evictAll();
        }
    }

    /**
     * Turns a relative budget into an absolute System.nanoTime deadline; if the addition wraps
     * past Long.MAX_VALUE the deadline saturates there.
     */
    private static long deadlineAfterMs(int timeoutMs) {
        long start = System.nanoTime();
        long delta = TimeUnit.MILLISECONDS.toNanos(Math.max(1, timeoutMs));
        long deadline = start + delta;
        return deadline < start ? Long.MAX_VALUE : deadline;
    }

    /**
     * Any positive remainder shorter than 1 ms is reported as 1, so 0 always means the deadline
     * has passed; for example 0.4 ms left gives 1, not 0.
     */
    private static int remainingMs(long deadlineNanos) {
        long delta = deadlineNanos - System.nanoTime();
        if (delta <= 0L) return 0;
        long ms = TimeUnit.NANOSECONDS.toMillis(delta);
        if (ms <= 0L) ms = 1L;
        return (int) Math.min(Integer.MAX_VALUE, ms);
    }

    /**
     * Fetches the Cloudflare trace, then ipify, over the VPN Network and returns
     * the first global IPv4 egress address observed.
     */
    static Proof probeDetailed(Network vpnNetwork, int timeoutMs) {
        if (vpnNetwork == null) return Proof.failure(Result.FAILURE, false);
        // Tracks whether any target resolved, because a failed proof still reports DNS health
        // separately from HTTPS.
        boolean anyDns = false;
        boolean permissionDenied = false;
        for (String target : TARGETS) {
            HttpsURLConnection connection = null;
            try {
                URL url = new URL(target);
                // DNS, connect and read each get at least 750 ms, so a 200 ms budget becomes 750
                // ms per stage for each target.
                DnsLookup dns = resolveExactNetworkAddresses(
                        vpnNetwork,
                        url.getHost(),
                        Math.max(750, timeoutMs));
                // A permission problem on any target is remembered even if a later target succeeds
                // at DNS, and it decides UNSUPPORTED versus FAILURE at the end.
                permissionDenied |= dns.permissionDenied || dns.unsupported;
                if (!dns.hasAnswers()) continue;
                anyDns = true;
                connection = (HttpsURLConnection) vpnNetwork.openConnection(url);
                connection.setConnectTimeout(Math.max(750, timeoutMs));
                connection.setReadTimeout(Math.max(750, timeoutMs));
                connection.setUseCaches(false);
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Connection", "close");
                connection.setRequestProperty("User-Agent", "AldeFen-SystemVPN-Health/2");
                int status = connection.getResponseCode();
                // A response outside 200 to 599 moves on to the next target without reading a
                // body.
                if (status < 200 || status >= 600) continue;
                String body = readBody(connection, status);
                String ip = "";
                String cc = "";
                String source = "";
                if (CLOUDFLARE_TRACE.equals(target)) {
                    for (String line : body.split("\\r?\\n")) {
                        if (line.startsWith("ip=")) ip = line.substring(3).trim();
                        else if (line.startsWith("loc=")) cc = line.substring(4).trim();
                    }
                    source = "cloudflare_trace_over_android_owned_vpn_network";
                } else if (IPIFY.equals(target)) {
                    ip = body.trim();
                    source = "ipify_over_android_owned_vpn_network";
                }
                // Anything that fails ServerProfile.isGlobalIpv4, including an empty value or an
                // IPv6 address text, makes this target count as a miss.
                if (!ServerProfile.isGlobalIpv4(ip)) continue;
                // The check runs before the Proof constructor upper-cases, so only a value already
                // made of two uppercase letters is kept; anything else leaves the country empty
                // while the address still counts.
                if (!cc.matches("[A-Z]{2}")) cc = "";
                return new Proof(Result.SUCCESS, true, true, status, ip, cc, source);
            } catch (SecurityException securityException) {
                permissionDenied = true;
            } catch (SocketException socketException) {
                // Platform socket errors show permission refusals only in the message text, so it
                // is matched case-insensitively for the errno names or wording.
                String text = String.valueOf(socketException.getMessage())
                        .toLowerCase(Locale.ROOT);
                if (text.contains("eperm") || text.contains("eacces")
                        || text.contains("permission denied")) {
                    permissionDenied = true;
                }
            } catch (Throwable ignored) {
                // Any other failure moves on to the next target.
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
        // Reached only when no target produced a global IPv4; a permission refusal seen anywhere
        // turns the outcome into UNSUPPORTED.
        return Proof.failure(permissionDenied
                ? Result.UNSUPPORTED : Result.FAILURE, anyDns);
    }

    /** Same as {@link #probeGoogleGeminiObserved} with an empty route key. */
    static GoogleGeminiProof probeGoogleGeminiDetailed(Network vpnNetwork, int timeoutMs) {
        return probeGoogleGeminiObserved(vpnNetwork, timeoutMs, "");
    }

    /**
     * Starts one fetchService per Google endpoint in parallel on a private thread pool, waits for
     * all under one overall deadline, then combines the statuses and visible country into a proof.
     * observationKey selects the country cache entry.
     */
    static GoogleGeminiProof probeGoogleGeminiObserved(
            Network vpnNetwork, int timeoutMs, String observationKey) {
        String expected = GoogleGeminiServicePolicy.dedicatedGoogleEgressExpectation();
        if (vpnNetwork == null) {
            return new GoogleGeminiProof(Result.FAILURE, false, false, false, false, false,
                    "", expected, "owned VPN Network is unavailable");
        }
        // elapsedRealtime keeps counting through deep sleep, so cache ages measured from it stay
        // valid when the device sleeps.
        long observedAt = SystemClock.elapsedRealtime();
        GoogleCountryObservationCache.Entry cachedCountry =
                GOOGLE_COUNTRY_CACHE.get(observationKey, observedAt);
        // The Terms page is only fetched when no cached country is available.
        String[] targets = cachedCountry == null
                ? new String[] {GOOGLE_204, GSTATIC_204, GEMINI, PLAY, GOOGLE_TERMS}
                : new String[] {GOOGLE_204, GSTATIC_204, GEMINI, PLAY};
        // One thread per target, so every request starts at once instead of queueing behind a slow
        // endpoint.
        ExecutorService executor = Executors.newFixedThreadPool(targets.length, runnable -> {
            Thread thread = new Thread(runnable, "aldefen-google-proof");
            thread.setDaemon(true);
            return thread;
        });
        List<Future<ServiceCheck>> futures = new ArrayList<>();
        ServiceCheck google = null;
        ServiceCheck gstatic = null;
        ServiceCheck gemini = null;
        ServiceCheck play = null;
        ServiceCheck terms = null;
        boolean permissionDenied = false;
        // Example: timeoutMs 2,000 gives 2,000 ms per request and an overall wait of 2,900 ms;
        // timeoutMs 500 gives 900 ms per request and 2,400 ms overall.
        int perRequestTimeout = Math.max(900, Math.min(2_600, timeoutMs));
        long deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(
                Math.max(1_500, timeoutMs) + 900L);
        try {
            for (String target : targets) {
                final boolean capture = GOOGLE_TERMS.equals(target);
                futures.add(executor.submit(() -> fetchService(
                        vpnNetwork,
                        target,
                        perRequestTimeout,
                        capture ? MAX_TERMS_BODY_CHARS : 0)));
            }
            // Sized for all five targets; with a cached country only four futures exist, so the
            // Terms slot stays null.
            ServiceCheck[] checks = new ServiceCheck[5];
            // Futures are awaited in submission order, each for whatever the overall deadline
            // leaves; once it is spent the loop stops and the remaining slots stay null.
            for (int i = 0; i < futures.size(); i++) {
                long remainingNanos = deadlineNanos - System.nanoTime();
                if (remainingNanos <= 0L) break;
                try {
                    checks[i] = futures.get(i).get(remainingNanos, TimeUnit.NANOSECONDS);
                    permissionDenied |= checks[i] != null && checks[i].permissionDenied;
                } catch (InterruptedException exception) {
                    // The interrupt flag is restored so the later check can force the whole probe
                    // to fail.
                    Thread.currentThread().interrupt();
                    break;
                } catch (ExecutionException | TimeoutException ignored) {
                    // A failed or late request is cancelled with interruption and its slot stays
                    // null, which counts as not OK below.
                    futures.get(i).cancel(true);
                }
            }
            google = checks[0];
            gstatic = checks[1];
            gemini = checks[2];
            play = checks[3];
            terms = checks[4];
        } finally {
            // Ensures no request keeps running after this method returns, including those skipped
            // when the loop broke early.
            for (Future<ServiceCheck> future : futures) if (!future.isDone()) future.cancel(true);
            executor.shutdownNow();
        }
        // Each endpoint has its own acceptance rule: both 204 checks need exactly 204, Gemini and
        // Terms need 200 to 399, and Play accepts 200 to 499.
        boolean google204 = google != null && google.dnsOk && google.status == 204;
        boolean gstatic204 = gstatic != null && gstatic.dnsOk && gstatic.status == 204;
        boolean geminiHttps = gemini != null && gemini.dnsOk
                && (gemini.status >= 200 && gemini.status < 400);
        boolean playHttps = play != null && play.dnsOk
                && (play.status >= 200 && play.status < 500);
        boolean termsHttps = terms != null && terms.dnsOk
                && (terms.status >= 200 && terms.status < 400);
        // A cached country wins; otherwise it is parsed from the Terms body, and it stays empty
        // when that page was not fetched successfully.
        String visibleCountry = cachedCountry != null
                ? cachedCountry.country
                : (termsHttps
                ? GoogleGeminiServicePolicy.parseGoogleCountryVersion(terms.body) : "");
        boolean sameCountry =
                GoogleGeminiServicePolicy.isDedicatedGoogleEgressCountry(visibleCountry);
        // Terms may be skipped only when the country came from the cache.
        boolean serviceOk = google204 && gstatic204 && geminiHttps && playHttps
                && (termsHttps || cachedCountry != null);
        if (Thread.currentThread().isInterrupted()) serviceOk = false;
        // A new country is stored only after a fully successful live probe that matches the
        // expectation; an existing entry is left as it is when a cached probe succeeds.
        if (serviceOk && sameCountry && cachedCountry == null) {
            GOOGLE_COUNTRY_CACHE.put(observationKey, visibleCountry, observedAt);
        } else if (!serviceOk || !sameCountry) {
            GOOGLE_COUNTRY_CACHE.invalidate(observationKey);
        }
        // UNSUPPORTED covers two cases: a permission refusal, or every service reachable while no
        // country could be read. A readable but wrong country gives FAILURE.
        Result result = serviceOk && sameCountry
                ? Result.SUCCESS
                : ((permissionDenied || (serviceOk && visibleCountry.isEmpty()))
                ? Result.UNSUPPORTED : Result.FAILURE);
        String detail = "google=" + statusOf(google)
                + " gstatic=" + statusOf(gstatic)
                + " gemini=" + statusOf(gemini)
                + " play=" + statusOf(play)
                + " terms=" + statusOf(terms)
                + " country_evidence=" + (cachedCountry != null ? "cached" : "live")
                + " country_age_ms=" + (cachedCountry == null
                ? 0L : observedAt - cachedCountry.observedAtMs)
                + " google_country=" + (visibleCountry.isEmpty() ? "unknown" : visibleCountry)
                + " expected=" + expected;
        return new GoogleGeminiProof(result, google204, gstatic204, geminiHttps,
                playHttps, termsHttps, visibleCountry, expected, detail);
    }

    private static int statusOf(ServiceCheck check) {
        return check == null ? 0 : check.status;
    }

    /**
     * Fetches one endpoint over the VPN Network and reports DNS success, any permission refusal,
     * the status, and, when maxBodyChars is positive, up to that many characters of body.
     */
    private static ServiceCheck fetchService(
            Network vpnNetwork,
            String target,
            int timeoutMs,
            int maxBodyChars) {
        HttpsURLConnection connection = null;
        boolean dnsOk = false;
        try {
            URL url = new URL(target);
            // Lookup and connection use different floors; for a 300 ms budget DNS gets 500 ms,
            // connect 750 ms and read 900 ms.
            DnsLookup dns = resolveExactNetworkAddresses(
                    vpnNetwork, url.getHost(), Math.max(500, timeoutMs));
            if (!dns.hasAnswers()) {
                return new ServiceCheck(
                        false,
                        dns.permissionDenied || dns.unsupported,
                        0,
                        "");
            }
            // Set before connecting so a later exception still records that the name resolved
            // through the VPN.
            dnsOk = true;
            connection =
                    (HttpsURLConnection) vpnNetwork.openConnection(url);
            connection.setConnectTimeout(Math.max(750, Math.min(1_500, timeoutMs)));
            connection.setReadTimeout(Math.max(900, timeoutMs));
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty("Accept-Language", "en-US,en;q=0.9");
            connection.setRequestProperty("User-Agent", "AldeFen-Google-Service-Proof/1");
            int status = connection.getResponseCode();
            // Only callers that pass a positive cap read the body; for the others the connection
            // is closed without reading it.
            String body = maxBodyChars > 0
                    ? readBody(connection, status, maxBodyChars) : "";
            return new ServiceCheck(true, false, status, body);
        } catch (SecurityException securityException) {
            return new ServiceCheck(dnsOk, true, 0, "");
        } catch (SocketException socketException) {
            String text = String.valueOf(socketException.getMessage())
                    .toLowerCase(Locale.ROOT);
            return new ServiceCheck(dnsOk,
                    text.contains("eperm") || text.contains("eacces")
                            || text.contains("permission denied"),
                    0,
                    "");
        } catch (Throwable ignored) {
            return new ServiceCheck(dnsOk, false, 0, "");
        } finally {
            if (connection != null) connection.disconnect();
        }
    }


    /**
     * Resolves a hostname only through the given VPN Network, using DnsResolver
     * on API 29+ and Network.getAllByName, bounded by the given timeout.
     */
    private static DnsLookup resolveExactNetworkAddresses(
            Network vpnNetwork, String host, int timeoutMs) {
        // An empty host returns no answers without starting a query.
        if (vpnNetwork == null || host == null || host.trim().isEmpty()) {
            return new DnsLookup(Collections.emptyList(), false, false);
        }
        long deadlineNanos = deadlineAfterMs(timeoutMs);
        // Atomic because it is set from DNS callback threads and from the blocking lookup but read
        // on the calling thread.
        AtomicBoolean permissionDenied = new AtomicBoolean(false);
        CancellationSignal cancellationSignal = new CancellationSignal();
        BoundedDnsFallback.AsyncQuery asyncQuery = null;
        if (Build.VERSION.SDK_INT >= 29) {
            asyncQuery = new BoundedDnsFallback.AsyncQuery() {
                @Override
                public void start(BoundedDnsFallback.Callback callback) {
                    DnsResolver.Callback<List<InetAddress>> resolverCallback =
                            new DnsResolver.Callback<List<InetAddress>>() {
                                @Override
                                public void onAnswer(
                                        List<InetAddress> answer, int rcode) {
                                    // A nonzero DNS response code is treated like an empty answer,
                                    // so both count as no addresses.
                                    callback.complete(rcode == 0
                                            ? answer : Collections.emptyList());
                                }

                                @Override
                                public void onError(DnsResolver.DnsException error) {
                                    if (isPermissionDenied(error)) {
                                        permissionDenied.set(true);
                                    }
                                    callback.complete(Collections.emptyList());
                                }
                            };
                    try {
                        // FLAG_NO_CACHE_LOOKUP forces a fresh query on the VPN Network instead of
                        // a cached answer from earlier routing.
                        DnsResolver.getInstance().query(
                                vpnNetwork,
                                host,
                                DnsResolver.FLAG_NO_CACHE_LOOKUP,
                                DNS_CALLBACK_EXECUTOR,
                                cancellationSignal,
                                resolverCallback);
                    } catch (SecurityException denied) {
                        permissionDenied.set(true);
                        // Rethrown after recording the refusal so BoundedDnsFallback still sees
                        // the query fail to start.
                        throw denied;
                    }
                }

                @Override
                public void cancel() { cancellationSignal.cancel(); }
            };
        }
        // Below API 29 asyncQuery stays null and only the blocking Network.getAllByName supplier
        // is handed to BoundedDnsFallback together with the deadline.
        List<InetAddress> answers = BoundedDnsFallback.lookup(asyncQuery, () -> {
            try {
                return Arrays.asList(vpnNetwork.getAllByName(host));
            } catch (Exception exception) {
                if (exception instanceof SecurityException
                        || isPermissionDenied(exception)) {
                    permissionDenied.set(true);
                }
                throw exception;
            }
        }, deadlineNanos);
        return new DnsLookup(answers, permissionDenied.get(), false);
    }

    /**
     * Walks at most six levels of the cause chain, matching either an errno of EACCES or EPERM or
     * the same words in the message.
     */
    private static boolean isPermissionDenied(Throwable throwable) {
        Throwable current = throwable;
        for (int depth = 0; current != null && depth < 6; depth++, current = current.getCause()) {
            if (current instanceof ErrnoException) {
                int errno = ((ErrnoException) current).errno;
                if (errno == OsConstants.EACCES || errno == OsConstants.EPERM) {
                    return true;
                }
            }
            String text = String.valueOf(current.getMessage()).toLowerCase(Locale.ROOT);
            if (text.contains("permission denied") || text.contains("eacces")
                    || text.contains("eperm")) {
                return true;
            }
        }
        return false;
    }

    private static String readBody(HttpsURLConnection connection, int status) throws Exception {
        return readBody(connection, status, MAX_BODY_CHARS);
    }

    /**
     * The error stream is read for statuses of 400 and above, and a null stream yields an empty
     * string.
     */
    private static String readBody(
            HttpsURLConnection connection,
            int status,
            int maxChars) throws Exception {
        InputStream in =
                status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in == null) return "";
        // A zero or negative cap still reads at most one character.
        int limit = Math.max(1, maxChars);
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(in, StandardCharsets.UTF_8))) {
            char[] chunk = new char[2_048];
            while (out.length() < limit) {
                // Each read asks for no more than the remaining room, so the result never exceeds
                // the limit; with 8,192 that is at most four full 2,048-char chunks.
                int count = reader.read(chunk, 0, Math.min(chunk.length, limit - out.length()));
                if (count < 0) break;
                out.append(chunk, 0, count);
            }
        }
        return out.toString();
    }

    /**
     * Carries one target's state across threads: the race calls execute on a worker and cancel
     * from elsewhere, while stage and outcome feed detail().
     */
    private static final class ReachabilityAttempt implements BoundedProbeRace.Attempt {
        final Network network;
        final String target;
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        final AtomicReference<Call> activeCall = new AtomicReference<>();
        /**
         * Advances through dns, tcp, tls and headers, showing where an unfinished attempt stopped.
         */
        volatile String stage = "queued";
        volatile String outcome = "pending";
        volatile long elapsedMs;
        volatile boolean verifiedSuccess;

        ReachabilityAttempt(Network network, String target) {
            this.network = network;
            this.target = target;
        }

        @Override
        public boolean execute(long deadlineNanos) {
            long started = System.nanoTime();
            try {
                verifiedSuccess = probeReachabilityTarget(
                                network, target, deadlineNanos, this) == Result.SUCCESS;
                return verifiedSuccess;
            } finally {
                // Recorded in finally so elapsed time is reported even when the attempt ends with
                // an exception.
                elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started);
            }
        }

        @Override
        public void cancel() {
            // The flag is set first so checks inside probeReachabilityTarget stop further stages
            // even when no call exists yet.
            cancelled.set(true);
            Call call = activeCall.get();
            if (call != null) call.cancel();
        }

        String detail() {
            // Any target other than the trace URL is labelled ipify.
            String provider = target.equals(CLOUDFLARE_TRACE) ? "cloudflare" : "ipify";
            return provider + ":" + stage + ":" + outcome + ":elapsed_ms=" + elapsedMs;
        }
    }
}

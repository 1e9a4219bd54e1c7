/*
 * Moves HTTP requests off the caller's thread: probe starts a one-shot thread that opens a task's
 * url and sets its status to 1 for code 200 or 2 otherwise, while submit feeds one long-lived
 * worker that sleeps on its monitor until a request arrives. Both paths end in handleResponse,
 * which applies the proxy setting, toggles the proxy after a failure unless it is fixed, sets flag
 * 4 on the request and clears the slot. The static instance and its response field are shared
 * between submit and the worker.
 */
package unnamed;

/**
 * Runs network requests on background threads. State 0 runs one task once (probe). State 1 is the
 * shared worker kept in instance (submit), which waits for requests until stop.
 */
public final class ConnectionThread implements Runnable {

    private byte state = -1;
    private HttpRequest response;
    private Flags task;
    private static ConnectionThread instance = null;
    private boolean running = true;
    private boolean waiting = false;

    private synchronized void wakeUp() {
        // Notifies only when the worker is inside wait; otherwise the worker sees the new response
        // or running value on its next pass through the loop.
        if (waiting) {
            notify();
        }
    }

    public static void stop() {
        if (instance != null) {
            instance.running = false;
            instance.wakeUp();
            // the next submit starts a new worker
            instance = null;
        }
    }

    public static void probe(Flags task) {
        ConnectionThread conn = new ConnectionThread();
        conn.task = task;
        conn.state = 0;
        new Thread(conn).start();
    }

    public static boolean submit(HttpRequest request) {
        if (instance == null) {
            (instance = new ConnectionThread()).response = request;
            instance.state = 1;
            new Thread(instance).start();
        } else {
            // Only one request is held at a time; false means the previous one has not been
            // handled yet.
            if (instance.response != null) {
                return false;
            }
            instance.response = request;
            instance.wakeUp();
        }
        return true;
    }

    public final void run() {
        switch (state) {
        case 0:
            try {
                // When another request is active, nothing runs and task.status stays unchanged.
                if (task != null && Network.activeRequest == null) {
                    String url = task.url;
                    Network.statusText = "\u5c1d\u8bd5\u8fde\u63a52,\u8bf7\u8010\u5fc3\u7b49\u5019...";
                    Network.statusTime = System.currentTimeMillis();
                    HttpRequest result = Network.open(url, Network.defaultParams());
                    response = result;
                    handleResponse(true);
                    if (result.statusCode == 200) {
                        task.status = 1;
                    } else {
                        task.status = 2;
                    }
                    task = null;
                }
            } catch (Exception e) {
            }
            break;
        case 1:
            while (running) {
                HttpRequest pending = null;
                synchronized (this) {
                    // wait until a request is submitted or the thread is stopped
                    do {
                        if (response != null) {
                            pending = response;
                            break;
                        }
                        try {
                            waiting = true;
                            wait();
                            waiting = false;
                        } catch (Exception e) {
                        }
                    } while (running);
                }
                // pending only signals that a request was found; handleResponse reads the response
                // field itself, and submit cannot replace that field until it is cleared.
                if (pending != null) {
                    handleResponse(false);
                }
            }
            break;
        default:
            break;
        }
    }

    private final boolean handleResponse(boolean skipIfBusy) {
        if (response == null) {
            return true;
        }
        applyProxy();
        int status = response.statusCode;
        if (status == 200) {
            ProxySwitch.onSuccess();
        } else if (!ProxySwitch.fixed) {
            int state = 1;
            // A probe does not toggle the proxy while another request is active.
            if (skipIfBusy && Network.activeRequest != null) {
                state = 0;
            }
            if (state == 1) {
                ProxySwitch.toggle();
                String proxyState = ProxySwitch.enabled ? "\u5f00" : "\u5173";
                Network.statusText = new StringBuffer().append("\u5207\u6362\u4ee3\u7406(").append(proxyState)
                        .append("),\u8bf7\u8010\u5fc3\u7b49\u5019...").toString();
                Network.statusTime = System.currentTimeMillis();
                applyProxy();
            }
        }
        response.setFlag(true, 4);
        // Clearing the slot lets submit accept the next request.
        response = null;
        return true;
    }

    private final void applyProxy() {
        if (response == null) {
            return;
        }
        // With flag 2 set, the request's own proxyEnabled value is used; otherwise false is
        // passed.
        if (response.hasFlag(2)) {
            ProxySwitch.apply(response, response.proxyEnabled);
            return;
        }
        ProxySwitch.apply(response, false);
    }
}

package net.garvolor;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.garvolor.model.Y9User;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.BeforeClass;
import org.junit.Test;

import cas.CasServer;

/**
 * Runs the library in an embedded Tomcat, which finds Y9ServletContainerInitializer through
 * META-INF/services, against the stand-in CAS server, on the ports of the test application.properties.
 */
public class Y9SsoTest {
    private static final String APP = "http://localhost:18080/admin/";
    private static final String CAS = "http://localhost:17055/sso";

    // A browser of its own for each test, with its own cookies; redirects are not followed.
    private final HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    @BeforeClass
    public static void start() throws Exception {
        CasServer.main(new String[] {"17055"});
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir("target/tomcat");
        tomcat.setPort(18080);
        // One request thread, so that a request sees what an earlier one left in the holder.
        tomcat.getConnector().setProperty("maxThreads", "1");
        Context context = tomcat.addWebapp("", Files.createTempDirectory("webapp").toString());
        // The application's code: reports what the holder gives it.
        Tomcat.addServlet(context, "holder", new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                Y9User user = Y9SsoThreadLocalHolder.getUser();
                resp.getWriter().print(user == null ? "no user" : user.getLoginName() + "," + user.getName() + ","
                    + user.getSex() + "," + Y9SsoThreadLocalHolder.getTenantId() + ","
                    + Y9SsoThreadLocalHolder.getTenantName());
            }
        });
        context.addServletMappingDecoded("/admin/*", "holder");
        tomcat.start();
    }

    private HttpResponse<String> get(String url) throws Exception {
        return get(browser, url);
    }

    private static HttpResponse<String> get(HttpClient client, String url) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    // Signs in at the stand-in; gives the service URL with the ticket that the browser is sent back to.
    private String signIn(String user, String attributes) throws Exception {
        String form = "service=" + URLEncoder.encode(APP, UTF_8) + "&username=" + user + "&attributes="
            + URLEncoder.encode(attributes, UTF_8);
        return browser.send(HttpRequest.newBuilder(URI.create(CAS + "/login"))
            .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form))
            .build(), HttpResponse.BodyHandlers.discarding()).headers().firstValue("Location").get();
    }

    @Test
    public void guardedUrlWithoutSessionIsSentToLogin() throws Exception {
        HttpResponse<String> response = get(APP);
        assertEquals(302, response.statusCode());
        assertEquals(CAS + "/login?systemName=ssoClient&service=" + URLEncoder.encode(APP, UTF_8),
            response.headers().firstValue("Location").get());
    }

    @Test
    public void ignoredPathPassesWithoutSignIn() throws Exception {
        // The holder servlet still runs for the ignored path, but no user has been put in the
        // holder.
        HttpResponse<String> response = get(APP + "static/x");
        assertEquals(200, response.statusCode());
        assertEquals("no user", response.body());
    }

    @Test
    public void signInBuildsTheUserAndAnotherLoginNameRebuildsIt() throws Exception {
        get(signIn("alice", "tenantID=t1\ntenantName=Acme\nname=Alice\nsex=2"));
        // The ticket visit above creates the session user. A plain request then finds it, with sex
        // 2 as sent.
        assertEquals("alice,Alice,2,t1,Acme", get(APP).body());
        // The holder is cleared after the request: another browser on the same thread sees no user.
        assertEquals("no user", get(HttpClient.newHttpClient(), APP + "static/x").body());
        // The same session under another name; a missing sex attribute gives 1.
        get(signIn("bob", "tenantID=t2\ntenantName=Beta\nname=Bob"));
        assertEquals("bob,Bob,1,t2,Beta", get(APP).body());
    }

    @Test
    public void unknownOrUsedTicketIsRefused() throws Exception {
        assertEquals(500, get(APP + "?ticket=ST-unknown").statusCode());
        String service = signIn("alice", "name=Alice");
        get(HttpClient.newHttpClient(), service);
        assertEquals(500, get(service).statusCode());
        // The failed attempts leave this browser with no user, so the guarded URL still redirects.
        assertEquals(302, get(APP).statusCode());
    }

    @Test
    public void signOutAtTheCasServerEndsTheSession() throws Exception {
        get(signIn("alice", "name=Alice"));
        assertEquals(200, get(APP).statusCode());
        get(CAS + "/logout");
        assertEquals(302, get(APP).statusCode());
    }

    @Test
    public void noSettingsStopsTheJvm() throws Exception {
        // A separate JVM keeps the expected exit from ending this test run. Only the message may
        // appear on output, and the exit status must be 0.
        Process jvm = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), Y9SsoTest.class.getName()).redirectErrorStream(true).start();
        assertEquals("not found application.properties!", new String(jvm.getInputStream().readAllBytes()).trim());
        assertEquals(0, jvm.waitFor());
    }

    // Run by noSettingsStopsTheJvm in a JVM of its own: builds the initializer from a class loader
    // that sees no application.properties.
    public static void main(String[] args) throws Exception {
        // With a null parent, only bootstrap classes and these two locations are visible. The test
        // resources, which hold application.properties, stay out of reach.
        URL[] classpath = {Y9ServletContainerInitializer.class.getProtectionDomain().getCodeSource().getLocation(),
            ServletContext.class.getProtectionDomain().getCodeSource().getLocation()};
        // Constructing the initializer is enough: the test expects the constructor itself to print
        // the message and stop the JVM.
        new URLClassLoader(classpath, null).loadClass(Y9ServletContainerInitializer.class.getName())
            .getDeclaredConstructor().newInstance();
    }
}

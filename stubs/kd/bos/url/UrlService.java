// Stand-in for the platform's URL service: the web context URL of the running service, taken from the
// system property "domain.contextUrl".
package kd.bos.url;

public class UrlService {
    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl", "http://localhost:8080/ierp");
    }
}

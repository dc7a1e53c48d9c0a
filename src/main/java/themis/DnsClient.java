/*
 * Sends one DNS query of type ANY for a host name with the dnsjava library and reports only
 * whether the lookup ran. sendDNSRequest first has initializeDnsParams tune the shared default
 * resolver once. It then builds a Lookup, aims it at the active Android network's DNS servers
 * through configureResolvers, runs it and copies the first answer into the caller's buffer. The
 * initialized flag is read without locking in sendDNSRequest and checked again inside the
 * synchronized initializer.
 */
package themis;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;

import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.SMCException;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

import app.device.state.Logger2;

public class DnsClient {

    /**
     * Becomes true only after tuning succeeds; an exception leaves it false, so the next query
     * tries again.
     */
    public boolean initialized = false;

    /**
     * Gives the lookup a resolver that asks every DNS server of the active network. On any early
     * return or caught exception, the lookup keeps the default resolver.
     */
    public final void configureResolvers(Lookup request, int timeout) {
        // Build.VERSION_CODES.O is API level 26; below it, no per-network servers are set.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        try {
            SolleVel.checkSdkInitialization();
            ConnectivityManager cm = (ConnectivityManager) SolleVel.sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return;
            }
            Network network;
            // use the DNS servers of the active network
            network = cm.getActiveNetwork();
            if (network == null) {
                return;
            }

            LinkProperties lp = cm.getLinkProperties(network);

            // One SimpleResolver per server address, filled in list order, each with 0 seconds
            // plus timeout milliseconds.
            SimpleResolver[] resolvers = new SimpleResolver[lp.getDnsServers().size()];
            int index = 0;
            for (InetAddress dnsInetAddress : lp.getDnsServers()) {
                SimpleResolver resolver1 = new SimpleResolver();
                resolver1.setTimeout(0, timeout);
                resolver1.setAddress(dnsInetAddress);
                resolvers[index++] = resolver1;
            }
            ExtendedResolver extendedResolver = new ExtendedResolver(resolvers);
            request.setResolver(extendedResolver);
        } catch (SMCException e) {
            Logger2.error("OM.DNSUtil", e.getMessage());
        } catch (UnknownHostException e) {
            Logger2.error("OM.DNSUtil", e.getMessage());
        }

    }

    public final synchronized void initializeDnsParams() {
        Resolver resolver = null;
        try {
            if (!initialized) {
                resolver = Lookup.getDefaultResolver();

                // Class equality rather than instanceof, so only an exact ExtendedResolver has its
                // retries cut to 1.
                if (resolver.getClass() == ExtendedResolver.class) {
                    ((ExtendedResolver) resolver).setRetries(1);
                }

                initialized = true;
            }
        } catch (Exception ex) {
            Logger2.error("OM.DNSUtil", "initializeDnsParams: exception:", ex.getMessage());
        }
    }

    /**
     * This method sends DNS request for given fqdn and timeout to get the IP address,
     * if there an error due to connectivity or some another issue 'returnValue' will be false
     *
     * @param fqdn
     */

    public Boolean sendDNSRequest(String fqdn, int timeout, StringBuilder dnsResponse) {

        Boolean returnValue = false;
        Logger2.info("OM.DNSUtil", "Start sendDNSRequest: query=", fqdn);
        try {
            if (!initialized) {
                initializeDnsParams();
            }

            // Query of Type 0xFF queries for ALL records available
            Name responseName = Name.fromString(fqdn);
            org.xbill.DNS.Lookup request = new Lookup(responseName, Type.ANY);

            // Avoid possible caching.
            request.setCache(null);
            Resolver resolver = Lookup.getDefaultResolver();
            // Keeps 100 ms back from the caller's budget: timeout 3000 gives 2900, while timeout
            // 80 gives -20 and falls back to 80.
            int hardTimeout = timeout - 100;
            // Use 'timeout' if hardTimeout is 0 or, less than 0.
            // This can happen if timeout if less than 100 ms.
            if (hardTimeout <= 0) {
                hardTimeout = timeout;
            }
            // reconfigure dns servers every time because of network interface switch.
            configureResolvers(request, hardTimeout);
            // This covers the case where configureResolvers returned early and the lookup still
            // uses the default resolver.
            resolver.setTimeout(0, hardTimeout);
            request.run();
            Record[] answers = request.getAnswers();
            if (answers != null) {
                for (int i = 0; i < answers.length; i++) {
                    // Only the first answer goes into dnsResponse; every answer is logged.
                    if (i == 0) {
                        dnsResponse.append((answers[i].rdataToString()));
                    }
                    Logger2.info("OM.DNSUtil", "DNS RESPONSE :" + answers[i].rdataToString());
                }
            } else {
                Logger2.info("OM.DNSUtil", "DNS RESPONSE : <empty>, DNS Error:", request.getErrorString());
            }
            // True once run() returned, even with no answers or a DNS error; false only when an
            // exception was thrown.
            returnValue = true;
        } catch (Exception ex) {
            Logger2.error("OM.DNSUtil", ex.getMessage());
        }
        Logger2.info("OM.DNSUtil", "End sendDNSRequest: query=", fqdn);
        return returnValue;
    }
}

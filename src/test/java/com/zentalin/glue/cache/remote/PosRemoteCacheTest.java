/*
 * Exercises the cache regions of the cacheManager bean and the HTTP path that tells peer servers
 * to drop a cached key. PosHttpCacheEventSender posts a PosCacheEvent, a key and a region, to each
 * of its target URLs. PosRemoteCacheManagerJCS is given such a sender so that its removals are
 * also sent on. The peer is a web server started in this JVM whose servlet applies the event to
 * its cache managers, so its removals show in the local cacheManager bean. Each test calls
 * afterPropertiesSet on a sender after setting its targets and timeout, and calls it again after
 * changing them.
 */
package com.zentalin.glue.cache.remote;

import static org.junit.Assert.*;

import com.zentalin.glue.PosException;
import com.zentalin.glue.bean.PosBeanFactoryImpl;
import com.zentalin.glue.cache.PosCacheManager;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.test.GlueWebServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Test;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;

/** Cache regions of cache.ccf and removal of a cached value on a peer server over loopback HTTP. */
public class PosRemoteCacheTest {

    static PosCacheManager cacheManager() {
        return (PosCacheManager) PosContext.getBeanFactory().getBeanObject("cacheManager");
    }

    @Test
    public void sqlRegionKeepsEveryQueryWhileOtherRegionsAreBounded() {
        PosCacheManager cache = cacheManager();
        // 12000 entries per region go past the bound of the column region, so its first key is
        // evicted as least recently used, while the SQL region keeps every entry.
        for (int i = 0; i < 12000; i++) {
            cache.putCacheObject("rt.q" + i, "SELECT " + i, "_sql-region");
            cache.putCacheObject("rt.c" + i, "C" + i, "_column-region");
        }
        assertEquals("SELECT 0", cache.getCacheObject("rt.q0", "_sql-region"));
        assertNull("least recently used value evicted", cache.getCacheObject("rt.c0", "_column-region"));
        assertEquals("C11999", cache.getCacheObject("rt.c11999", "_column-region"));
        // Entries are removed and the region cleared afterwards because the regions live as long
        // as the JVM and other tests use them.
        for (int i = 0; i < 12000; i++) {
            cache.removeCacheObject("rt.q" + i, "_sql-region");
        }
        cache.clear("_column-region");
    }

    @Test
    public void removalIsSentToThePeerWhichRemovesTheValueFromItsCacheManagers() throws Exception {
        PosHttpCacheEventSender sender = new PosHttpCacheEventSender();
        sender.setTargetUrl(Arrays.asList(new String[] {GlueWebServer.start() + "/cacheEvent"}));
        sender.setTimeout(5000);
        sender.afterPropertiesSet();
        PosRemoteCacheManagerJCS here = new PosRemoteCacheManagerJCS();
        here.setCacheEventSender(sender);
        here.afterPropertiesSet();

        // the peer (the web program's servlet and its cacheManager bean) shares this JVM's JCS regions,
        // so its own removal is shown by an event sent without a local removal first
        PosCacheManager peer = cacheManager();
        peer.putCacheObject("rt.key", "value", "_sql_statement-region");
        String answer = sender.sendEvent(new PosCacheEvent("rt.key", "_sql_statement-region"));
        // The answer ends with the target URL paired with the code 700, the form the test expects
        // for a handled event.
        assertTrue(answer, answer.endsWith("/cacheEvent=700, ]"));
        // Nothing removed the key locally, so its absence shows that the peer's servlet acted on
        // the event.
        assertNull(peer.getCacheObject("rt.key", "_sql_statement-region"));

        // here and the peer share this JVM's regions, so this null read alone doesn't show that
        // the event was sent; the first half of the test covers that.
        here.putCacheObject("rt.key2", "value", "_default-region");
        here.removeCacheObject("rt.key2", "_default-region");
        assertNull(peer.getCacheObject("rt.key2", "_default-region"));
    }

    @Test
    public void anUnreachablePeerFailsTheRemoval() throws Exception {
        // Binding port 0 and then closing the socket yields a loopback port that most likely has
        // no listener, so connections to it are refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        PosHttpCacheEventSender sender = new PosHttpCacheEventSender();
        sender.setTargetUrl(Arrays.asList(new String[] {"http://127.0.0.1:" + closed.getLocalPort() + "/cacheEvent"}));
        sender.afterPropertiesSet();
        PosRemoteCacheManagerJCS here = new PosRemoteCacheManagerJCS();
        here.setCacheEventSender(sender);
        try {
            // afterPropertiesSet was not called on this manager, yet the removal still goes
            // through the sender, and the refused connection surfaces as PosException.
            here.removeCacheObject("rt.key3", "_default-region");
            fail();
        } catch (PosException expected) {
        }

        // a peer listed after the unreachable one still gets the event
        sender.setTargetUrl(Arrays.asList(new String[] {"http://127.0.0.1:" + closed.getLocalPort() + "/cacheEvent",
                GlueWebServer.start() + "/cacheEvent"}));
        sender.setTimeout(5000);
        sender.afterPropertiesSet();
        PosCacheManager peer = cacheManager();
        peer.putCacheObject("rt.key4", "value", "_default-region");
        try {
            // The event still throws because one target failed.
            sender.sendEvent(new PosCacheEvent("rt.key4", "_default-region"));
            fail();
        } catch (PosException expected) {
        }
        // The reachable peer listed after the failed one has already removed the key.
        assertNull(peer.getCacheObject("rt.key4", "_default-region"));
    }

    @Test
    public void anEventFromAPeerIsNotSentOnByARemoteCacheManager() throws Exception {
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        PosHttpCacheEventSender sender = new PosHttpCacheEventSender();
        sender.setTargetUrl(Arrays.asList(new String[] {"http://127.0.0.1:" + closed.getLocalPort() + "/cacheEvent"}));
        sender.afterPropertiesSet();
        PosRemoteCacheManagerJCS remote = new PosRemoteCacheManagerJCS();
        remote.setCacheEventSender(sender);
        ((ConfigurableBeanFactory) ((PosBeanFactoryImpl) PosContext.getBeanFactory()).getWrappedBeanFactory())
                .registerSingleton("rtRemoteCacheManager", remote); // it stays: a peer's removal is only local to it
        remote.putCacheObject("rt.key5", "value", "_default-region");
        // The processor applies an incoming event to the cache managers among the beans, including
        // the one just registered. That manager's only target is unreachable, so the absence of a
        // PosException shows it removed the key without sending the event on.
        new PosCacheEventProcessor().processCacheEvent(new PosCacheEvent("rt.key5", "_default-region"));
        assertNull(remote.getCacheObject("rt.key5", "_default-region"));
    }
}

/*
 * Stand-in for the TUN device: a Robolectric shadow of android.net.VpnService.Builder, registered
 * for all tests in robolectric.properties. Robolectric cannot raise a TUN interface, so establish()
 * hands the service one end of a Unix-domain socket pair and keeps the other end, tun, for the
 * test to write packets into and read the service's packets from. The String forms of addAddress,
 * addRoute and addDnsServer, which need Android's address parser, are taken over: addAddress keeps
 * what it is given.
 */
package com.syvetia.vpn.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    public static final List<String> ADDRESSES = new CopyOnWriteArrayList<>();
    /** The test's end of the TUN; the service holds the other end. */
    public static volatile SocketChannel tun;

    @RealObject private VpnService.Builder realBuilder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        ADDRESSES.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        Path dir = Files.createTempDirectory("tun");
        UnixDomainSocketAddress address = UnixDomainSocketAddress.of(dir.resolve("tun.sock"));
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(address);
            tun = SocketChannel.open(address);
            SocketChannel serviceEnd = server.accept();
            // A socket's descriptor can't be dup'ed, so the service end's own descriptor is wrapped.
            FileDescriptor fd = (FileDescriptor) Class.forName("sun.nio.ch.SelChImpl")
                .getMethod("getFD").invoke(serviceEnd);
            return new ParcelFileDescriptor(fd);
        } finally {
            Files.deleteIfExists(address.getPath());
            Files.deleteIfExists(dir);
        }
    }

    /** Closing the test's end ends the service's blocking TUN read; tests call it when done. */
    public static void reset() throws Exception {
        ADDRESSES.clear();
        if (tun != null) tun.close();
        tun = null;
    }
}

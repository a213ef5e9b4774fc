/*
 * Finds network printers by connecting to TCP port 9100 on every candidate host and sending GS I
 * C. candidates builds the host list from a system property or from the local /24 networks. search
 * probes those hosts on a pool of 32 threads, and probe turns an answer into a PrinterInfo only
 * when it names one of two known models. Hosts that refuse, time out or answer with anything else
 * are dropped silently.
 */
package jp.co.dradania.vx.framework.device.lineprintertools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Network printer search: asks port 9100 of each candidate host for its model name.
 */
public class NetworkPrinterInfo {

    /**
     * System property listing the hosts to probe, comma-separated, instead of the /24 networks of
     * the device's interfaces.
     */
    public static final String HOSTS_PROPERTY = "vx.printer.hosts";

    /** TCP port of a network printer. */
    public static final int PRINTER_PORT = 9100;

    /** Connect and read timeout of one probe (ms). */
    private static final int TIMEOUT = 500;

    /** Hosts probed at once. */
    private static final int PARALLEL = 32;

    /** GS I C: the printer's model name. */
    private static final byte[] GET_PRINTER_ID = {0x1D, 0x49, 0x43};

    /**
     * @return the printers found on the network
     */
    public List<PrinterInfo> search() {
        List<PrinterInfo> response = new ArrayList<PrinterInfo>();
        List<Future<PrinterInfo>> probes = new ArrayList<Future<PrinterInfo>>();
        // A fresh pool is made for each search. shutdownNow in finally interrupts any probes still
        // running when the search ends early.
        ExecutorService pool = Executors.newFixedThreadPool(PARALLEL);
        try {
            for (final InetAddress host : candidates()) {
                probes.add(pool.submit(new Callable<PrinterInfo>() {
                    @Override
                    public PrinterInfo call() {
                        return probe(host);
                    }
                }));
            }
            // Futures are read in submission order, so results follow the candidate order and each
            // get blocks until its probe finishes.
            for (Future<PrinterInfo> probe : probes) {
                PrinterInfo info = probe.get();
                if (info != null) {
                    response.add(info);
                }
            }
        } catch (InterruptedException e) {
            // 取得済みの分を返す
        } catch (ExecutionException e) {
            // 取得済みの分を返す
        } finally {
            pool.shutdownNow();
        }
        return response;
    }

    /**
     * @return the hosts that HOSTS_PROPERTY names, or else those of the /24 network of each IPv4
     * address of the interfaces that are up and not loopback
     */
    private Set<InetAddress> candidates() {
        Set<InetAddress> hosts = new LinkedHashSet<InetAddress>();
        String setting = System.getProperty(HOSTS_PROPERTY);
        try {
            // A set property replaces the interface scan entirely, even when it lists no usable
            // names. A name that fails to resolve throws, and the list ends with the hosts added
            // before it.
            if (setting != null) {
                for (String name : setting.split(",")) {
                    if (name.trim().length() > 0) {
                        hosts.add(InetAddress.getByName(name.trim()));
                    }
                }
                return hosts;
            }
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!(address instanceof Inet4Address)) {
                        continue;
                    }
                    byte[] host = address.getAddress();
                    // Replaces the last octet with 1 to 254, so an address a.b.c.17 yields a.b.c.1
                    // to a.b.c.254, its own address included. The LinkedHashSet drops repeats when
                    // interfaces share a network.
                    for (int i = 1; i < 255; i++) {
                        host[3] = (byte) i;
                        hosts.add(InetAddress.getByAddress(host));
                    }
                }
            }
        } catch (IOException e) {
            // 取得済みの分を検索する
        }
        return hosts;
    }

    /**
     * @return the printer at host, or null where none answers with a known model name
     */
    private PrinterInfo probe(InetAddress host) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, PRINTER_PORT), TIMEOUT);
            // Each later read waits at most TIMEOUT ms, so a silent host costs up to 500 ms to
            // connect and another 500 ms to read.
            socket.setSoTimeout(TIMEOUT);
            socket.getOutputStream().write(GET_PRINTER_ID);
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try {
                // Reading stops at a 0 byte, at the end of the stream, or when a read times out;
                // the bytes gathered so far form the model name.
                for (int b = in.read(); b > 0; b = in.read()) {
                    reply.write(b);
                }
            } catch (SocketTimeoutException e) {
                // 受信済みの分で判定する
            }
            // The reply is decoded as ISO-8859-1 and trimmed, and must then match one of the two
            // model strings exactly.
            String devModel = new String(reply.toByteArray(), "ISO-8859-1").trim();
            PrinterInfo printerInfo = new PrinterInfo();
            if ("_CASIO UP-400".equals(devModel)) {
                printerInfo.setDevModel(PrinterInfo.DevModel.DEVMODEL_UP400);
            } else if ("_CASIO UP-370".equals(devModel)) {
                printerInfo.setDevModel(PrinterInfo.DevModel.DEVMODEL_UP370);
            } else {
                return null;
            }
            // Only the LAN fields are set, so the serial settings stay null.
            printerInfo.setConnectType(PrinterInfo.ConnectType.CONNECTTYPE_LAN);
            printerInfo.setAddress(host);
            printerInfo.setTcpPort(PRINTER_PORT);
            return printerInfo;
        } catch (IOException e) {
            // A failed connect, write or read means no printer is reported for this host.
            return null;
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }
}

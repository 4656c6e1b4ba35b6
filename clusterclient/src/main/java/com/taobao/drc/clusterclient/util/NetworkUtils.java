/*
 * Chooses a local IPv4 address for talking to servers. canAddressBeUsed accepts only addresses
 * that are IPv4 and not loopback, multicast or link-local. getLocalIp applies that test to every
 * address of every network interface and returns the single address that passes. When none or
 * several pass, it falls back to the address of the local host name.
 */
package com.taobao.drc.clusterclient.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkUtils {
    private static final Logger logger = LoggerFactory.getLogger(NetworkUtils.class);

    public static boolean canAddressBeUsed(NetworkInterface networkInterface, InetAddress address) {
        // Loopback and non-IPv4 addresses return false without logging; only multicast and
        // link-local rejections are logged.
        if (address instanceof Inet4Address
                && !address.isLoopbackAddress()) {

            if (address.isMulticastAddress()) {
                // 多播地址
                logger.info("Ignore multi-cast address [{}]", address.getHostAddress());
            } else if (address.isLinkLocalAddress()) {
                // 链路本地地址(169.254.0.0/16)
                logger.info("Ignore link local address [{}]", address.getHostAddress());
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * @return 返回适用于与服务器通信的本机IP地址,规则如下:::
     * 1. 去掉所有LoopBack地址
     * 2. 去掉所有非IPv4地址
     * 3. 去掉所有Link Local地址
     * 4. guarantee有且仅有一个IP地址,否则使用LocalHost地址
     * @throws java.net.SocketException
     * @throws UnknownHostException
     */
    public static String getLocalIp() throws SocketException, UnknownHostException {
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        List<String> ips = new ArrayList<String>();

        while (interfaces.hasMoreElements()) {
            NetworkInterface networkInterface = interfaces.nextElement();
            Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
            while (addresses.hasMoreElements()) {
                InetAddress address = addresses.nextElement();
                if (canAddressBeUsed(networkInterface, address)) {
                    ips.add(address.getHostAddress());
                }
            }
        }

        // Only a single candidate is taken as the answer. With none or several, for example one
        // wired and one wireless address, the choice goes to InetAddress.getLocalHost, which can
        // throw UnknownHostException.
        if (ips.size() == 1) {
            logger.info("getLocalIp:Found exactly one ip [{}]", ips.get(0));
            return ips.get(0);
        } else {
            logger.info("Found multiple ips {}, use the one from localhost", ips);
            return InetAddress.getLocalHost().getHostAddress();
        }
    }
}

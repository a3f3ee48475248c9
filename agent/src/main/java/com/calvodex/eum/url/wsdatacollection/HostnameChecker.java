package com.calvodex.eum.url.wsdatacollection;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Checks that a server certificate was issued for the host the collector connected to, by the
 * rules for TLS: an IP address must stand among the IP entries of the subject alternative names;
 * a host name among the DNS entries, where "*" may stand in the leftmost label; the subject's
 * most specific CN is used only when the certificate has no DNS entry.
 */
public class HostnameChecker {
    public static final byte TYPE_TLS = 1;
    private static final int ALTNAME_DNS = 2;
    private static final int ALTNAME_IP = 7;
    private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");
    private static final HostnameChecker INSTANCE_TLS = new HostnameChecker();

    private HostnameChecker() {
    }

    public static HostnameChecker getInstance(byte checkType) {
        if (checkType == TYPE_TLS) {
            return INSTANCE_TLS;
        }
        throw new IllegalArgumentException("Unknown check type: " + checkType);
    }

    public void match(String expectedName, X509Certificate cert) throws CertificateException {
        if (expectedName == null) {
            throw new CertificateException("Hostname or IP address is undefined.");
        }
        if (expectedName.startsWith("[") && expectedName.endsWith("]")) {
            expectedName = expectedName.substring(1, expectedName.length() - 1);
        }
        if (IPV4.matcher(expectedName).matches() || expectedName.contains(":")) {
            matchIP(expectedName, cert);
        } else {
            matchDNS(expectedName, cert);
        }
    }

    private void matchIP(String expectedIP, X509Certificate cert) throws CertificateException {
        InetAddress expected;
        try {
            expected = InetAddress.getByName(expectedIP);
        } catch (UnknownHostException e) {
            throw new CertificateException("Invalid IP address: " + expectedIP);
        }
        for (List<?> altName : getSubjectAltNames(cert)) {
            if (((Integer) altName.get(0)) == ALTNAME_IP) {
                try {
                    if (expected.equals(InetAddress.getByName((String) altName.get(1)))) {
                        return;
                    }
                } catch (UnknownHostException e) {
                    // not an address: no match
                }
            }
        }
        throw new CertificateException("No subject alternative names matching IP address " + expectedIP + " found");
    }

    private void matchDNS(String expectedName, X509Certificate cert) throws CertificateException {
        boolean hasDNS = false;
        for (List<?> altName : getSubjectAltNames(cert)) {
            if (((Integer) altName.get(0)) == ALTNAME_DNS) {
                hasDNS = true;
                if (isMatched(expectedName, (String) altName.get(1))) {
                    return;
                }
            }
        }
        if (hasDNS) {
            throw new CertificateException("No subject alternative DNS name matching " + expectedName + " found.");
        }
        String cn = getMostSpecificCN(cert);
        if (cn != null && isMatched(expectedName, cn)) {
            return;
        }
        throw new CertificateException("No name matching " + expectedName + " found");
    }

    private Collection<List<?>> getSubjectAltNames(X509Certificate cert) throws CertificateParsingException {
        Collection<List<?>> altNames = cert.getSubjectAlternativeNames();
        return altNames != null ? altNames : java.util.Collections.<List<?>>emptyList();
    }

    private String getMostSpecificCN(X509Certificate cert) throws CertificateException {
        try {
            List<Rdn> rdns = new LdapName(cert.getSubjectX500Principal().getName()).getRdns();
            // getRdns() lists the least specific RDN first
            for (int i = rdns.size() - 1; i >= 0; i--) {
                if ("CN".equalsIgnoreCase(rdns.get(i).getType())) {
                    return rdns.get(i).getValue().toString();
                }
            }
            return null;
        } catch (InvalidNameException e) {
            throw new CertificateException("Invalid subject name: " + e.getMessage());
        }
    }

    /**
     * Labels are compared without case; a "*" in the leftmost label of the certificate's name
     * stands for any run of characters within that one label.
     */
    private static boolean isMatched(String name, String template) {
        String[] nameLabels = strip(name).toLowerCase(Locale.ENGLISH).split("\\.", -1);
        String[] templateLabels = strip(template).toLowerCase(Locale.ENGLISH).split("\\.", -1);
        if (nameLabels.length != templateLabels.length) {
            return false;
        }
        for (int i = 1; i < nameLabels.length; i++) {
            if (!nameLabels[i].equals(templateLabels[i])) {
                return false;
            }
        }
        String first = templateLabels[0];
        int star = first.indexOf('*');
        if (star < 0) {
            return nameLabels[0].equals(first);
        }
        if (templateLabels.length < 3 || first.indexOf('*', star + 1) >= 0) {
            return false;
        }
        String prefix = first.substring(0, star);
        String suffix = first.substring(star + 1);
        return nameLabels[0].length() >= prefix.length() + suffix.length()
                && nameLabels[0].startsWith(prefix) && nameLabels[0].endsWith(suffix);
    }

    private static String strip(String name) {
        return name.endsWith(".") ? name.substring(0, name.length() - 1) : name;
    }
}

package cn.jiguang.gp.access;

/** The fixed directives that start every VPN config the app builds, one line each. */
public class OpenVpnConfig {
    public static final String clientDirective = "client\n";
    public static final String devTunDirective = "dev tun\n";
    public static final String protoTcpDirective = "proto tcp\n";
    public static final String resolvRetryDirective = "resolv-retry infinite\n";
    public static final String nobindDirective = "nobind\n";
    public static final String persistKeyDirective = "persist-key\n";
    public static final String persistTunDirective = "persist-tun\n";
    public static final String caDirective = "ca ca.crt\n";
    public static final String nsCertTypeDirective = "ns-cert-type server\n";
    public static final String cipherDirective = "cipher AES-256-CBC\n";
    public static final String authDirective = "auth SHA256\n";
    public static final String compLzoDirective = "comp-lzo\n";
    public static final String authUserPassDirective = "auth-user-pass\n";
    public static final String verbDirective = "verb 3\n";
}

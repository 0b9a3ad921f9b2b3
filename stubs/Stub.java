// Stand-in for the outside servers the program calls, served on this machine: WeChat's API (mini-program login, access token, subscribe messages, official-account OAuth) and WeCity over HTTPS on 127.0.0.1:443, WeChat Pay over HTTP on the port of pay.baseUrl. Started by stubs/start.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Serves the program's outgoing calls from state held only in memory, so issued tokens, orders and
 * refunds are lost when the stub stops, unlike the real services. Both handlers are static
 * synchronized, so they take turns on one lock across the two servers' thread pools.
 */
public class Stub {

    /** The program's settings, read from its resources. */
    static Map<String, String> weixin;
    static Map<String, String> weicity;

    static final Set<String> tokens = new HashSet<>();
    static final Map<String, Order> orders = new LinkedHashMap<>();
    static final Map<String, Refund> refunds = new LinkedHashMap<>();

    static class Order {
        String outTradeNo, transactionId, openid, body, attach;
        int totalFee, refunded;
        Date time = new Date();
    }

    static class Refund {
        String outRefundNo, refundId;
        Order order;
        int fee;
        Date time = new Date();
    }

    public static void main(String[] args) throws Exception {
        Path resources = Path.of(args.length > 0 ? args[0] : "zhangyi/src/main/resources");
        weixin = readSetting(resources.resolve("weixin.setting"));
        weicity = readSetting(resources.resolve("weicity.setting"));
        String keyStore = args.length > 1 ? args[1] : "stubs/target/stub.p12";

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", Stub::api);
        https.setExecutor(Executors.newFixedThreadPool(4));
        https.start();

        int payPort = URI.create(weixin.get("pay.baseUrl")).getPort();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", payPort), 0);
        http.createContext("/", Stub::pay);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
        log("up: https 127.0.0.1:443, WeChat Pay http 127.0.0.1:" + payPort);
    }

    static Map<String, String> readSetting(Path path) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String line : Files.readAllLines(path)) {
            int eq = line.indexOf('=');
            if (line.startsWith("#") || eq < 0) continue;
            map.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        return map;
    }

    static void log(String s) {
        System.out.println(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + s);
    }

    // ---------------------------------------------------------------- WeChat API and WeCity

    static synchronized void api(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer;
        if (path.equals("/cgi-bin/token")) {
            answer = token(q);
        } else if (path.equals("/sns/jscode2session")) {
            answer = jscode2session(q);
        } else if (path.equals("/cgi-bin/message/subscribe/send")) {
            answer = subscribeSend(q, body);
        } else if (path.equals("/sns/oauth2/access_token")) {
            answer = oauth2(q);
        } else if (path.startsWith("/api/guahao/syncAppointInfo/")) {
            answer = syncAppointInfo(ex, path.substring("/api/guahao/syncAppointInfo/".length()), body);
        } else {
            answer = error(404, "not found: " + path);
        }
        log(ex.getRequestMethod() + " " + path + " -> " + answer);
        reply(ex, "application/json; charset=UTF-8", answer);
    }

    static String error(int code, String msg) {
        return "{\"errcode\":" + code + ",\"errmsg\":\"" + msg + "\"}";
    }

    /** The secret of a known app id, or null. */
    static String secretOf(String appid) {
        if (appid == null) return null;
        if (appid.equals(weixin.get("ma.appId"))) return weixin.get("ma.appSecret");
        if (appid.equals(weixin.get("mp.appId"))) return weixin.get("mp.appSecret");
        return null;
    }

    static String checkApp(Map<String, String> q) {
        String secret = secretOf(q.get("appid"));
        if (secret == null) return error(40013, "invalid appid");
        if (!secret.equals(q.get("secret"))) return error(40125, "invalid appsecret");
        return null;
    }

    static String token(Map<String, String> q) {
        String bad = checkApp(q);
        if (bad != null) return bad;
        String token = UUID.randomUUID().toString().replace("-", "");
        // Tokens are kept until the stub stops and never expire, though the reply claims 7200
        // seconds; WeChat's access tokens stop working after that time.
        tokens.add(token);
        return "{\"access_token\":\"" + token + "\",\"expires_in\":7200}";
    }

    /** A login code is letters, digits, '-' or '_', 6 to 64 of them. */
    static boolean validCode(String code) {
        return code != null && code.matches("[0-9A-Za-z_-]{6,64}");
    }

    /** The same app and code always give the same openid. */
    static String openidOf(String appid, String code) {
        return "o" + digest("SHA-256", appid + ":" + code).substring(0, 27);
    }

    static String jscode2session(Map<String, String> q) {
        String bad = checkApp(q);
        if (bad != null) return bad;
        String code = q.get("js_code");
        // Any well-formed code is accepted as often as it is sent and always yields the same
        // openid; WeChat accepts each login code only once.
        if (!validCode(code)) return error(40029, "invalid code");
        String sessionKey = Base64.getEncoder().encodeToString(digest("MD5", UUID.randomUUID().toString()).substring(0, 16).getBytes(StandardCharsets.UTF_8));
        return "{\"openid\":\"" + openidOf(q.get("appid"), code) + "\",\"session_key\":\"" + sessionKey + "\"}";
    }

    static String subscribeSend(Map<String, String> q, String body) {
        if (!tokens.contains(q.get("access_token"))) return error(40001, "invalid credential, access_token is invalid or not latest");
        String templateId = jsonString(body, "template_id");
        String toUser = jsonString(body, "touser");
        boolean known = weixin.entrySet().stream()
            .anyMatch(e -> e.getKey().startsWith("message.") && e.getKey().endsWith(".id") && e.getValue().equals(templateId));
        // Only the token and a configured template id are checked; WeChat also refuses a message
        // the user has not subscribed to.
        if (templateId == null || !known) return error(40037, "invalid template_id");
        if (toUser == null || toUser.isBlank()) return error(40003, "invalid openid");
        log("subscribe message to " + toUser + ": " + body);
        return error(0, "ok");
    }

    static String oauth2(Map<String, String> q) {
        String bad = checkApp(q);
        if (bad != null) return bad;
        String code = q.get("code");
        if (!validCode(code)) return error(40029, "invalid code");
        String token = UUID.randomUUID().toString().replace("-", "");
        // The OAuth token joins the same set as the basic tokens, so subscribeSend accepts it too;
        // WeChat keeps the web OAuth token apart from the basic access token.
        tokens.add(token);
        return "{\"access_token\":\"" + token + "\",\"expires_in\":7200,\"refresh_token\":\"" + UUID.randomUUID().toString().replace("-", "")
            + "\",\"openid\":\"" + openidOf(q.get("appid"), code) + "\",\"scope\":\"snsapi_base\"}";
    }

    static String syncAppointInfo(HttpExchange ex, String partnerId, String body) {
        String timestamp = ex.getRequestHeaders().getFirst("god-portal-timestamp");
        String signature = ex.getRequestHeaders().getFirst("god-portal-signature");
        if (!weicity.get("partnerId").equals(partnerId)) return weiCity(1001, "合作方不存在", 0, null);
        if (timestamp == null || signature == null || !signature.equalsIgnoreCase(hmacSha256(weicity.get("partnerSecret"), partnerId + timestamp))) {
            return weiCity(1002, "签名错误", 0, null);
        }
        String appointId = jsonString(body, "appointId");
        if (appointId == null) return weiCity(1003, "缺少预约单id", 0, null);
        log("appointment synced: " + body);
        return weiCity(0, "成功", 1, appointId);
    }

    static String weiCity(int code, String message, int count, String rsp) {
        return "{\"code\":" + code + ",\"message\":\"" + message + "\",\"count\":" + count + ",\"rsp\":"
            + (rsp == null ? "null" : "\"" + rsp + "\"") + "}";
    }

    // ---------------------------------------------------------------- WeChat Pay

    static synchronized void pay(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer;
        try {
            Map<String, String> req = parseXml(body);
            // Only MD5 signing is checked and sign_type is ignored, so a request signed with
            // HMAC-SHA256, which WeChat Pay accepts, fails here.
            if (!sign(req).equals(req.get("sign"))) {
                answer = toXml(Map.of("return_code", "FAIL", "return_msg", "签名错误"));
            } else if (!weixin.get("pay.mchId").equals(req.get("mch_id"))) {
                answer = toXml(Map.of("return_code", "FAIL", "return_msg", "mch_id参数格式错误"));
            } else {
                answer = switch (path) {
                    case "/pay/unifiedorder" -> signed(unifiedOrder(req));
                    case "/pay/orderquery" -> signed(orderQuery(req));
                    // The refund path is served over plain HTTP without a client certificate;
                    // WeChat Pay requires the merchant's API certificate on its secapi paths.
                    case "/secapi/pay/refund" -> signed(refund(req));
                    case "/pay/refundquery" -> signed(refundQuery(req));
                    case "/pay/downloadbill" -> downloadBill(req);
                    default -> toXml(Map.of("return_code", "FAIL", "return_msg", "not found: " + path));
                };
            }
        } catch (Exception e) {
            answer = toXml(Map.of("return_code", "FAIL", "return_msg", "XML格式错误"));
        }
        log("POST " + path + " " + body.replaceAll("\\s+", " ") + " -> " + answer.replaceAll("\\s+", " "));
        reply(ex, answer.startsWith("<") ? "text/xml; charset=UTF-8" : "text/plain; charset=UTF-8", answer);
    }

    static Map<String, String> result(Map<String, String> req) {
        Map<String, String> r = new TreeMap<>();
        r.put("return_code", "SUCCESS");
        r.put("return_msg", "OK");
        r.put("appid", req.get("appid"));
        r.put("mch_id", req.get("mch_id"));
        r.put("nonce_str", UUID.randomUUID().toString().replace("-", ""));
        r.put("result_code", "SUCCESS");
        return r;
    }

    static Map<String, String> fail(Map<String, String> r, String errCode, String errCodeDes) {
        r.put("result_code", "FAIL");
        r.put("err_code", errCode);
        r.put("err_code_des", errCodeDes);
        return r;
    }

    static Map<String, String> unifiedOrder(Map<String, String> req) {
        Map<String, String> r = result(req);
        String outTradeNo = req.get("out_trade_no");
        String openid = req.getOrDefault("openid", req.get("sub_openid"));
        if (outTradeNo == null || req.get("total_fee") == null || openid == null) return fail(r, "PARAM_ERROR", "缺少参数");
        if (orders.containsKey(outTradeNo)) return fail(r, "OUT_TRADE_NO_USED", "商户订单号重复");
        Order order = new Order();
        order.outTradeNo = outTradeNo;
        order.transactionId = "4200" + outTradeNo;
        order.totalFee = Integer.parseInt(req.get("total_fee"));
        order.openid = openid;
        order.body = req.getOrDefault("body", "");
        order.attach = req.getOrDefault("attach", "");
        orders.put(outTradeNo, order);
        r.put("trade_type", req.get("trade_type"));
        r.put("prepay_id", "wx" + UUID.randomUUID().toString().replace("-", ""));
        return r;
    }

    static Order findOrder(Map<String, String> req) {
        String transactionId = req.get("transaction_id");
        if (transactionId != null) {
            return orders.values().stream().filter(o -> o.transactionId.equals(transactionId)).findFirst().orElse(null);
        }
        return orders.get(req.get("out_trade_no"));
    }

    static Map<String, String> orderQuery(Map<String, String> req) {
        Map<String, String> r = result(req);
        Order order = findOrder(req);
        if (order == null) return fail(r, "ORDERNOTEXIST", "此交易订单号不存在");
        r.put("openid", order.openid);
        r.put("trade_type", "JSAPI");
        // Every stored order reads as paid from the moment unifiedorder created it; WeChat Pay
        // reports NOTPAY until the user pays.
        r.put("trade_state", "SUCCESS");
        r.put("trade_state_desc", "支付成功");
        r.put("bank_type", "OTHERS");
        r.put("total_fee", String.valueOf(order.totalFee));
        r.put("cash_fee", String.valueOf(order.totalFee));
        r.put("transaction_id", order.transactionId);
        r.put("out_trade_no", order.outTradeNo);
        r.put("attach", order.attach);
        r.put("time_end", new SimpleDateFormat("yyyyMMddHHmmss").format(order.time));
        return r;
    }

    static Map<String, String> refund(Map<String, String> req) {
        Map<String, String> r = result(req);
        Order order = findOrder(req);
        if (order == null) return fail(r, "ORDERNOTEXIST", "订单不存在");
        String outRefundNo = req.get("out_refund_no");
        Refund refund = refunds.get(outRefundNo);
        if (refund == null) {
            int fee = Integer.parseInt(req.get("refund_fee"));
            if (Integer.parseInt(req.get("total_fee")) != order.totalFee) return fail(r, "INVALID_REQUEST", "订单金额或退款金额与之前请求不一致");
            if (fee <= 0 || order.refunded + fee > order.totalFee) return fail(r, "INVALID_REQUEST", "退款金额大于支付金额");
            refund = new Refund();
            refund.outRefundNo = outRefundNo;
            refund.refundId = "5030" + outRefundNo;
            refund.order = order;
            refund.fee = fee;
            order.refunded += fee;
            refunds.put(outRefundNo, refund);
        }
        r.put("transaction_id", order.transactionId);
        r.put("out_trade_no", order.outTradeNo);
        r.put("out_refund_no", refund.outRefundNo);
        r.put("refund_id", refund.refundId);
        r.put("refund_fee", String.valueOf(refund.fee));
        r.put("total_fee", String.valueOf(order.totalFee));
        r.put("cash_fee", String.valueOf(order.totalFee));
        return r;
    }

    static Map<String, String> refundQuery(Map<String, String> req) {
        Map<String, String> r = result(req);
        Refund refund = refunds.get(req.get("out_refund_no"));
        if (refund == null) return fail(r, "REFUNDNOTEXIST", "退款订单查询失败");
        r.put("transaction_id", refund.order.transactionId);
        r.put("out_trade_no", refund.order.outTradeNo);
        r.put("total_fee", String.valueOf(refund.order.totalFee));
        r.put("cash_fee", String.valueOf(refund.order.totalFee));
        r.put("refund_fee", String.valueOf(refund.fee));
        r.put("refund_count", "1");
        r.put("out_refund_no_0", refund.outRefundNo);
        r.put("refund_id_0", refund.refundId);
        r.put("refund_fee_0", String.valueOf(refund.fee));
        // Refunds read as finished at once; WeChat Pay processes refunds in the background and can
        // report PROCESSING first.
        r.put("refund_status_0", "SUCCESS");
        r.put("refund_recv_accout_0", "支付用户的零钱");
        r.put("refund_success_time_0", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(refund.time));
        return r;
    }

    static final String BILL_HEADER = "交易时间,公众账号ID,商户号,特约商户号,设备号,微信订单号,商户订单号,用户标识,交易类型,交易状态,付款银行,货币种类,"
        + "应结订单金额,代金券金额,微信退款单号,商户退款单号,退款金额,充值券退款金额,退款类型,退款状态,商品名称,商户数据包,手续费,费率,订单金额,申请退款金额,费率备注";

    /** The day's bill in WeChat Pay's text format, built from the orders and refunds kept. */
    static String downloadBill(Map<String, String> req) {
        String day = req.get("bill_date");
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<String> rows = new ArrayList<>();
        int pay = 0, refunded = 0;
        for (Order o : orders.values()) {
            if (!dayFormat.format(o.time).equals(day)) continue;
            pay += o.totalFee;
            rows.add(billRow(timeFormat.format(o.time), req, o, "SUCCESS", yuan(o.totalFee), "0", "0", "0.00", "", "", yuan(o.totalFee), "0.00"));
        }
        for (Refund f : refunds.values()) {
            if (!dayFormat.format(f.time).equals(day)) continue;
            refunded += f.fee;
            rows.add(billRow(timeFormat.format(f.time), req, f.order, "REFUND", "0.00", f.refundId, f.outRefundNo, yuan(f.fee),
                "ORIGINAL", "SUCCESS", yuan(f.order.totalFee), yuan(f.fee)));
        }
        if (rows.isEmpty()) return toXml(Map.of("return_code", "FAIL", "return_msg", "No Bill Exist"));
        StringBuilder bill = new StringBuilder(BILL_HEADER).append("\r\n");
        rows.forEach(row -> bill.append(row).append("\r\n"));
        bill.append("总交易单数,应结订单总金额,退款总金额,充值券退款总金额,手续费总金额,订单总金额,申请退款总金额\r\n");
        bill.append(String.join(",", "`" + rows.size(), "`" + yuan(pay), "`" + yuan(refunded), "`0.00", "`0.00000", "`" + yuan(pay), "`" + yuan(refunded)));
        return bill.append("\r\n").toString();
    }

    static String billRow(String time, Map<String, String> req, Order o, String state, String settled, String refundId, String outRefundNo,
                          String refundFee, String refundType, String refundState, String amount, String appliedRefund) {
        String[] fields = {time, req.get("appid"), req.get("mch_id"), "0", "", o.transactionId, o.outTradeNo, o.openid, "JSAPI", state, "OTHERS", "CNY",
            settled, "0.00", refundId, outRefundNo, refundFee, "0.00", refundType, refundState, o.body, o.attach, "0.00000", "0.60%", amount, appliedRefund, ""};
        StringBuilder row = new StringBuilder();
        for (String f : fields) {
            row.append(row.length() == 0 ? "`" : ",`").append(f.replace("`", "").replace(",", " "));
        }
        return row.toString();
    }

    static String yuan(int fen) {
        return String.format("%d.%02d", fen / 100, fen % 100);
    }

    /** MD5 sign of every non-empty value but sign, by key order, with the merchant key. */
    static String sign(Map<String, String> params) {
        StringBuilder s = new StringBuilder();
        new TreeMap<>(params).forEach((k, v) -> {
            if (!k.equals("sign") && v != null && !v.isEmpty()) s.append(k).append('=').append(v).append('&');
        });
        s.append("key=").append(weixin.get("pay.mchKey"));
        return digest("MD5", s.toString()).toUpperCase();
    }

    static String signed(Map<String, String> r) {
        r.put("sign", sign(r));
        return toXml(r);
    }

    static String toXml(Map<String, String> map) {
        StringBuilder xml = new StringBuilder("<xml>");
        new TreeMap<>(map).forEach((k, v) -> {
            if (v != null) xml.append('<').append(k).append("><![CDATA[").append(v).append("]]></").append(k).append('>');
        });
        return xml.append("</xml>").toString();
    }

    static Map<String, String> parseXml(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        Map<String, String> map = new HashMap<>();
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) map.put(n.getNodeName(), n.getTextContent());
        }
        return map;
    }

    // ---------------------------------------------------------------- helpers

    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    /** A top-level string value of a JSON text, found by its key. */
    static String jsonString(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    static String digest(String algorithm, String text) {
        try {
            return hex(MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hmacSha256(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    static void reply(HttpExchange ex, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}

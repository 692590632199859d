/*
 * Stand-in for the park's web pages that the app opens in WebViews or shares as links (terms,
 * repairs, visitor pass, activity/service/park details, car rental, download) and for the update
 * package. Plain small HTML built from the stub server's records.
 */
package com.seltara.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class Pages {

    private final State st;

    Pages(State st) {
        this.st = st;
    }

    void handle(StubServer.Req r) {
        Map<String, String> q = r.query;
        switch (r.path) {
            case "/web/clause.html": clause(r); break;
            case "/web/action.html": action(r, id(q)); break;
            case "/web/server.html": service(r, id(q)); break;
            case "/web/park.html": park(r, id(q)); break;
            case "/web/rentcar.html": rentCar(r); break;
            case "/web/download.html": download(r); break;
            case "/download/seltara.apk": apk(r); break;
            case "/web/visitor/pass.html": pass(r, id(q), q.get("code")); break;
            case "/web/repair/repair_apply.html": repairApply(r); break;
            case "/web/repair/submit": repairSubmit(r); break;
            case "/web/repair/records": repairRecords(r); break;
            case "/web/repair/repair_list.html": repairList(r); break;
            case "/web/repair/repair_detail.html":
            case "/web/repair/repair_success.html": repairDetail(r, id(q), q.get("sessionId")); break;
            default:
                r.status = 404;
                page(r, "未找到", "<p>页面不存在</p>");
        }
    }

    private static long id(Map<String, String> q) {
        try {
            return Long.parseLong(q.get("id"));
        } catch (Exception e) {
            return -1;
        }
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void page(StubServer.Req r, String title, String body) {
        r.reply("text/html;charset=UTF-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>" + esc(title)
                + "</title><style>body{font-family:sans-serif;margin:12px;color:#333}img{max-width:100%}"
                + "h2{color:#2176D6}</style></head><body><h2>" + esc(title) + "</h2>" + body + "</body></html>");
    }

    private void clause(StubServer.Req r) {
        StringBuilder sb = new StringBuilder();
        for (String p : st.seed.clause) {
            sb.append("<p>").append(esc(p)).append("</p>");
        }
        page(r, "注册协议", sb.toString());
    }

    /** Hot activity by id (banners point at their activity's id). */
    private void action(StubServer.Req r, long id) {
        for (State.Activity a : st.seed.activities) {
            if (a.id == id) {
                boolean over = a.end.compareTo(State.time(State.now())) < 0;
                page(r, a.title, "<img src=\"" + st.picUrl(a.pic) + "\"><p>时间：" + esc(a.start.substring(0, 16))
                        + " 至 " + esc(a.end.substring(11, 16)) + "</p><p>地点：" + esc(a.province) + esc(a.city)
                        + " " + esc(a.place) + "</p><p>状态：" + (over ? "已结束" : "进行中") + "</p><p>"
                        + esc(a.text) + "</p>");
                return;
            }
        }
        r.status = 404;
        page(r, "活动详情", "<p>活动不存在</p>");
    }

    private void service(StubServer.Req r, long id) {
        for (State.Service s : st.seed.services) {
            if (s.id == id) {
                page(r, s.name, "<img src=\"" + st.picUrl(s.pic) + "\" width=\"96\"><p>服务商：" + esc(s.provider)
                        + "</p><p>地区：" + esc(s.loaction) + "</p><p>标签：" + esc(String.join("、", s.labels))
                        + "</p><p>" + esc(s.text) + "</p>");
                return;
            }
        }
        r.status = 404;
        page(r, "服务详情", "<p>服务不存在</p>");
    }

    private void park(StubServer.Req r, long id) {
        for (State.Park p : st.seed.parks) {
            if (p.id == id) {
                page(r, p.name, "<img src=\"" + st.picUrl(p.pic) + "\"><p>地址：" + esc(p.address) + "</p><p>"
                        + esc(p.text) + "</p>");
                return;
            }
        }
        r.status = 404;
        page(r, "园区详情", "<p>园区不存在</p>");
    }

    private void rentCar(StubServer.Req r) {
        StringBuilder sb = new StringBuilder("<table border=\"1\" cellpadding=\"6\"><tr><th>车型</th><th>座位</th><th>价格</th></tr>");
        for (State.Car c : st.seed.cars) {
            sb.append("<tr><td>").append(esc(c.name)).append("</td><td>").append(c.seats).append("</td><td>")
                    .append(esc(c.price)).append("</td></tr>");
        }
        sb.append("</table><p>预约电话：<a href=\"tel:").append(esc(st.seed.carPhone)).append("\">")
                .append(esc(st.seed.carPhone)).append("</a></p>");
        page(r, "租车服务", sb.toString());
    }

    private void download(StubServer.Req r) {
        State.Version v = st.seed.version;
        page(r, "下载客户端", "<p>最新版本：" + esc(v.version) + "</p><p>" + esc(v.content) + "</p><p><a href=\""
                + st.base + "/download/seltara.apk\">下载安卓客户端</a></p>");
    }

    /** The update package: a small stand-in archive naming the version, not an installable app. */
    private void apk(StubServer.Req r) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(out);
            zip.putNextEntry(new ZipEntry("README.txt"));
            zip.write(("Stand-in update package, version " + st.seed.version.version + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.close();
            r.type = "application/vnd.android.package-archive";
            r.out = out.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void pass(StubServer.Req r, long id, String code) {
        State.Invitation inv = st.invitation(id);
        if (inv == null || !inv.code.equals(code)) {
            page(r, "访客通行证", "<p>通行证无效</p>");
            return;
        }
        State.User host = st.user(inv.user);
        int state = st.state(inv);
        String text = state == 1 ? "有效（" + esc(inv.date) + " 当日整天）" : state == 2 ? "已取消" : "已过期";
        page(r, "访客通行证", "<p>访客：" + esc(inv.visitorName) + "</p><p>邀请人：" + esc(host.name) + "（"
                + esc(host.company) + "）</p><p>来访日期：" + esc(inv.date) + "</p><p>状态：" + text
                + "</p><p>请向门岗出示本页面。</p>");
    }

    // ---- repairs: the app calls the global setSessionId(id, source) after each page load ----

    private static final String SESSION_JS = "<script>var sid='';function setSessionId(id,source){sid=id;"
            + "var f=document.getElementById('sid');if(f){f.value=id;}if(window.onSession){onSession();}}</script>";

    private void repairApply(StubServer.Req r) {
        page(r, "物业报修", SESSION_JS
                + "<form id=\"f\"><input type=\"hidden\" id=\"sid\" name=\"sessionId\">"
                + "<input type=\"hidden\" name=\"source\" value=\"android\">"
                + "<p>类型：<select name=\"type\"><option>水电</option><option>门窗</option><option>空调</option>"
                + "<option>其他</option></select></p><p>地点：<input name=\"address\"></p>"
                + "<p>描述：<br><textarea name=\"content\" rows=\"4\" cols=\"30\"></textarea></p>"
                + "<p>图片：<input type=\"file\" name=\"file\" accept=\"image/*\"></p>"
                + "<p><button type=\"button\" onclick=\"send()\">提交</button> <a href=\"repair_list.html\">报修记录</a></p>"
                + "<p id=\"msg\"></p></form><script>function send(){var x=new XMLHttpRequest();"
                + "x.open('POST','submit');x.onload=function(){var o=JSON.parse(x.responseText);"
                + "if(o.id){location.href='repair_success.html?id='+o.id+'&sessionId='+sid;}"
                + "else{document.getElementById('msg').textContent=o.msg;}};"
                + "x.send(new FormData(document.getElementById('f')));}</script>");
    }

    /** multipart form from the apply page: sessionId, type, address, content, optional file. */
    private void repairSubmit(StubServer.Req r) {
        Map<String, String> f = Multipart.fields(r);
        State.User u = st.bySession(f.get("sessionId"));
        JsonObject o = new JsonObject();
        if (u == null) {
            o.addProperty("msg", "请先登录");
        } else if (f.getOrDefault("content", "").trim().isEmpty()) {
            o.addProperty("msg", "请填写报修描述");
        } else {
            State.Repair p = new State.Repair();
            p.id = st.id();
            p.user = u.id;
            p.type = f.getOrDefault("type", "其他");
            p.address = f.getOrDefault("address", "");
            p.content = f.get("content").trim();
            p.time = State.now();
            Multipart.Part file = Multipart.file(r, "file");
            if (file != null) {
                State.Picture pic = new State.Picture();
                pic.id = st.id();
                pic.data = file.data;
                pic.type = file.type.startsWith("image/") ? file.type : "image/jpeg";
                st.pictures.put(pic.id, pic);
                p.picId = pic.id;
            }
            st.repairs.add(p);
            System.out.println("[stub-server] repair " + p.id + " from " + u.username + ": " + p.content);
            o.addProperty("id", p.id);
        }
        r.reply("application/json;charset=UTF-8", StubServer.GSON.toJson(o));
    }

    /** JSON rows for the list page: GET records?sessionId=... */
    private void repairRecords(StubServer.Req r) {
        State.User u = st.bySession(r.query.get("sessionId"));
        JsonArray a = new JsonArray();
        for (int i = st.repairs.size() - 1; u != null && i >= 0; i--) {
            State.Repair p = st.repairs.get(i);
            if (p.user == u.id) {
                JsonObject o = new JsonObject();
                o.addProperty("id", p.id);
                o.addProperty("type", p.type);
                o.addProperty("content", p.content);
                o.addProperty("time", State.time(p.time).substring(0, 16));
                o.addProperty("state", p.state);
                a.add(o);
            }
        }
        r.reply("application/json;charset=UTF-8", StubServer.GSON.toJson(a));
    }

    private void repairList(StubServer.Req r) {
        page(r, "报修记录", SESSION_JS + "<ul id=\"list\"><li>加载中…</li></ul><script>function onSession(){"
                + "var x=new XMLHttpRequest();x.open('GET','records?sessionId='+encodeURIComponent(sid));"
                + "x.onload=function(){var a=JSON.parse(x.responseText),h='';for(var i=0;i<a.length;i++){"
                + "h+='<li><a href=\"repair_detail.html?id='+a[i].id+'&sessionId='+sid+'\">'+a[i].time+' '"
                + "+a[i].type+'：'+a[i].content.replace(/</g,'&lt;')+'（'+a[i].state+'）</a></li>';}"
                + "document.getElementById('list').innerHTML=h||'<li>暂无报修记录</li>';};x.send();}</script>");
    }

    private void repairDetail(StubServer.Req r, long id, String sid) {
        State.User u = st.bySession(sid);
        for (State.Repair p : st.repairs) {
            if (u != null && p.id == id && p.user == u.id) {
                boolean done = r.path.endsWith("repair_success.html");
                page(r, done ? "提交成功" : "报修详情", SESSION_JS + "<p>单号：" + p.id + "</p><p>类型：" + esc(p.type)
                        + "</p><p>地点：" + esc(p.address) + "</p><p>描述：" + esc(p.content) + "</p><p>时间："
                        + State.time(p.time) + "</p><p>状态：" + esc(p.state) + "</p>"
                        + (p.picId > 0 ? "<img src=\"" + st.picUrl(p.picId) + "\">" : "")
                        + "<p><a href=\"repair_list.html\">报修记录</a></p>");
                return;
            }
        }
        r.status = 404;
        page(r, "报修详情", "<p>记录不存在</p>");
    }
}

package com.prilerel.narutolegaxy.nativo;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.List;

/**
 * Expoe o estado da rede do proxy local pro AS3, em JSON.
 *
 * Nao inicia o proxy — so le. Se nao ha proxy ativo, devolve "{}".
 */
public class FuncRede implements FREFunction {

    /**
     * Historico de saidas do app no SO (motivo, importancia, memoria, status). Android 11+.
     */
    static String saidas(FREContext ctx) {
        StringBuilder j = new StringBuilder("[");
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return "[]";
            Context a = ctx.getActivity();
            if (a == null) return "[]";
            ActivityManager am = (ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE);
            // ate 8 saidas mais recentes, de qualquer pid
            List<ApplicationExitInfo> lista =
                am.getHistoricalProcessExitReasons(a.getPackageName(), 0, 8);
            for (ApplicationExitInfo e : lista) {
                if (j.length() > 1) j.append(',');
                String d = e.getDescription() == null ? "" : e.getDescription().replace('"', ' ').replace('\\', '/');
                if (d.length() > 80) d = d.substring(0, 80);
                j.append("{\"t\":").append(e.getTimestamp())
                 .append(",\"motivo\":").append(e.getReason())     // ApplicationExitInfo.REASON_*
                 .append(",\"imp\":").append(e.getImportance())
                 .append(",\"pss_mb\":").append(e.getPss() / 1024)
                 .append(",\"rss_mb\":").append(e.getRss() / 1024)
                 .append(",\"st\":").append(e.getStatus())
                 .append(",\"proc\":\"").append(e.getProcessName()).append("\"")
                 .append(",\"d\":\"").append(d).append("\"}");
            }
        } catch (Throwable t) { return "[]"; }
        return j.append(']').toString();
    }

    @Override
    public FREObject call(FREContext ctx, FREObject[] args) {
        try {
            if (args.length > 0 && args[0] != null
                    && "forcar_dns".equals(args[0].getAsString())) {
                DnsSeguro.forcar = true;
            }
            // Historico de saidas do app pelo SO.
            if (args.length > 0 && args[0] != null
                    && "saidas".equals(args[0].getAsString())) {
                return FREObject.newObject(saidas(ctx));
            }
            ProxyLocal p = ProxyLocal.atual();
            return FREObject.newObject(p == null ? "{}" : p.redeJson());
        } catch (Exception e) { return null; }
    }
}

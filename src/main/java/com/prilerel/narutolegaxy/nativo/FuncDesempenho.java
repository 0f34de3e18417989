package com.prilerel.narutolegaxy.nativo;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.PerformanceHintManager;
import android.os.PowerManager;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class FuncDesempenho implements FREFunction {

    /** Sessao ADPF ativa (null se o aparelho nao suporta ou ainda nao ligou). */
    private static PerformanceHintManager.Session sessao;

    /** Liga o que o aparelho oferecer, sem lancar. Devolve um resumo do que ativou. */
    private static String iniciar(Activity act, int taxaMs) {
        StringBuilder r = new StringBuilder("api=").append(Build.VERSION.SDK_INT);

        // 1) Modo de desempenho sustentado, se o aparelho suportar.
        try {
            PowerManager pm = (PowerManager) act.getSystemService(Context.POWER_SERVICE);
            boolean sust = pm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && pm.isSustainedPerformanceModeSupported();
            r.append(" sustentado=").append(sust);
            if (sust) act.getWindow().setSustainedPerformanceMode(true);
        } catch (Throwable t) {
            r.append(" sustentado_erro=").append(t.getClass().getSimpleName());
        }

        // 2) ADPF: sessao de hint pro escalador. So Android 12+.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return r.append(" adpf=nao").toString();
        try {
            PerformanceHintManager mgr = (PerformanceHintManager) act.getSystemService(Context.PERFORMANCE_HINT_SERVICE);
            if (mgr == null) return r.append(" adpf=sem_servico").toString();

            // Sessao amarrada na thread que fez a chamada (myTid); a anterior e fechada.
            PerformanceHintManager.Session antiga = sessao;
            if (antiga != null) { antiga.close(); sessao = null; }

            final int[] tid = { android.os.Process.myTid() };
            long taxa = taxaMs * 1000000L;

            sessao = mgr.createHintSession(tid, taxa);
            r.append(" adpf=").append(sessao != null ? "ok" : "nulo");
            r.append(" tid=").append(tid[0]).append(" taxa_ns=")
             .append(mgr.getPreferredUpdateRateNanos());
        } catch (Throwable t) {
            r.append(" adpf_erro=").append(t);
        }
        return r.toString();
    }

    @Override
    public FREObject call(FREContext ctx, FREObject[] args) {
        String resultado;
        try {
            String acao = args.length > 0 ? args[0].getAsString() : "";
            int alvoMs = args.length > 1 ? args[1].getAsInt() : 0;

            if ("relatar".equals(acao)) {
                if (sessao != null && alvoMs > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    sessao.reportActualWorkDuration(alvoMs * 1000000L);
                }
                return null;
            }
            if ("parar".equals(acao)) {
                if (sessao != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) sessao.close();
                sessao = null;
                return FREObject.newObject("parado");
            }
            // iniciar (padrao): alvoMs = duracao-alvo da sessao ADPF (33 ms se nao informada).
            resultado = iniciar(ctx.getActivity(), alvoMs > 0 ? alvoMs : 33);
        } catch (Throwable t) {
            resultado = "erro " + t;
        }
        try {
            return FREObject.newObject(resultado);
        } catch (Throwable t) {
            return null;
        }
    }
}

package com.prilerel.narutolegaxy.nativo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.adobe.air.AppEntry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSurfaceView;

import java.security.Permission;

@Config(shadows = FuncoesTest.SuperficieGravada.class)
public class FuncoesTest extends AirTeste {

    /** Robolectric's surface holder forgets its fixed size: this one keeps it (-1 after setSizeFromLayout). */
    @Implements(SurfaceView.class)
    public static class SuperficieGravada extends ShadowSurfaceView {
        static int largura;
        static int altura;

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return new FakeSurfaceHolder() {
                @Override
                public void setFixedSize(int l, int a) {
                    largura = l;
                    altura = a;
                }

                @Override
                public void setSizeFromLayout() {
                    largura = -1;
                    altura = -1;
                }
            };
        }
    }

    @Test
    public void redeSaidas_eForcarDns() throws Exception {
        ActivityManager am = (ActivityManager) tela.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
            .setProcessName(tela.getPackageName()).setReason(ApplicationExitInfo.REASON_LOW_MEMORY)
            .setTimestamp(1234).setPss(3 * 1024).setDescription("sem \"memoria\"").build());
        JSONObject saida = new JSONArray(chamar("rede", "saidas")).getJSONObject(0);
        assertEquals(ApplicationExitInfo.REASON_LOW_MEMORY, saida.getInt("motivo"));
        assertEquals(1234, saida.getLong("t"));
        assertEquals(3, saida.getInt("pss_mb"));
        assertEquals("sem  memoria ", saida.getString("d"));

        assertEquals("{}", chamar("rede", "forcar_dns"));
        assertTrue(DnsSeguro.forcar);
        DnsSeguro.forcar = false;
    }

    @Test
    public void resolucaoReduzOBuffer_eVolta() {
        SurfaceView sv = (SurfaceView) ((ViewGroup) tela.findViewById(android.R.id.content)).getChildAt(0);
        int l = sv.getWidth();
        int a = sv.getHeight();
        assertEquals("SurfaceView " + l + "x" + a + "->" + (l / 2) + "x100;", chamar("resolucao", l / 2, 100));
        assertEquals(l / 2, SuperficieGravada.largura);
        assertEquals(Math.round(a / 2f), SuperficieGravada.altura);
        MotionEvent toque = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0);
        sv.dispatchTouchEvent(toque);
        assertEquals(50, toque.getX(), 0.01);
        assertEquals(50 + a - Math.round(a / 2f), toque.getY(), 0.01);

        assertEquals("SurfaceView " + l + "x" + a + "->tela;", chamar("resolucao"));
        assertEquals(-1, SuperficieGravada.largura);
        MotionEvent outro = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0);
        sv.dispatchTouchEvent(outro);
        assertEquals(100, outro.getY(), 0.01);
    }

    @Test
    public void desempenhoRelata_ePara() {
        String r = chamar("desempenho");
        assertTrue(r, r.startsWith("api=" + Build.VERSION.SDK_INT + " sustentado=false adpf="));
        assertEquals(null, chamar("desempenho", "relatar", 16));
        assertEquals("parado", chamar("desempenho", "parar"));
    }

    @Test
    public void reiniciarAbreAFenix_queRelancaESai() {
        assertEquals("ok fenix", chamar("reiniciar"));
        Intent fenix = shadowOf(tela).getNextStartedActivity();
        assertEquals(Fenix.class.getName(), fenix.getComponent().getClassName());
        assertEquals(android.os.Process.myPid(), fenix.getIntExtra("pid", -1));

        final int[] saiu = {-1};
        SecurityManager antes = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission p) {
            }

            @Override
            public void checkExit(int status) {
                saiu[0] = status;
                throw new SecurityException("exit");
            }
        });
        try {
            Robolectric.buildActivity(Fenix.class, fenix).create();
        } catch (SecurityException e) {
            // the exit that the test stopped
        } finally {
            System.setSecurityManager(antes);
        }
        assertEquals(0, saiu[0]);
        Intent volta = shadowOf(tela.getApplication()).getNextStartedActivity();
        assertEquals(AppEntry.class.getName(), volta.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, volta.getFlags() & flags);
    }

    @Test
    public void primeiroPlanoLigaComAviso_desliga_eContaOErro() {
        ShadowApplication app = shadowOf(tela.getApplication());
        assertEquals("ok", chamar("primeiroPlano", "ligar"));
        Intent i = app.getNextStartedService();
        assertEquals(JogoAtivo.class.getName(), i.getComponent().getClassName());
        ServiceController<JogoAtivo> servico = Robolectric.buildService(JogoAtivo.class, i).create().startCommand(0, 1);
        Notification aviso = shadowOf(servico.get()).getLastForegroundNotification();
        assertEquals("jogo_ativo", aviso.getChannelId());
        assertEquals("ok", chamar("primeiroPlano", "desligar"));
        assertEquals(JogoAtivo.class.getName(), app.getNextStoppedService().getComponent().getClassName());

        ServiceController<JogoAtivo> falho = Robolectric.buildService(JogoAtivo.class, i).create();
        shadowOf(falho.get()).setThrowInStartForeground(new IllegalStateException("negado"));
        falho.startCommand(0, 2);
        assertEquals("java.lang.IllegalStateException: negado", chamar("primeiroPlano"));
        assertTrue(shadowOf(falho.get()).isStoppedBySelf());
        FuncPrimeiroPlano.ultimoErro = "";
    }

    @Test
    public void memoriaVaziaAteALeitura() throws Exception {
        assertEquals("", chamar("memoria"));
        String r = "";
        for (int i = 0; i < 100 && r.isEmpty(); i++) {
            Thread.sleep(100);
            r = chamar("memoria");
        }
        assertTrue(r, r.matches("priv=-?\\d+ pss=\\d+ ms=\\d+ ha=\\d+ total=.*"));
    }
}

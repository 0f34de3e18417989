package com.prilerel.narutolegaxy.nativo;

import android.app.Activity;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** ANE: reduz o buffer de render das SurfaceView (setFixedSize) e remapeia o toque.
 *  Sem tamanho valido, devolve o buffer ao tamanho da superficie. */
public class FuncResolucao implements FREFunction {

    /** largura da superficie / largura do buffer; >1 = buffer reduzido. 0 = tamanho da tela. */
    static float escala = 0;

    /** Refaz o buffer quando a superficie muda de tamanho. */
    static final Layout LAYOUT = new Layout();

    /** Consome a tecla Esc (111) enquanto o buffer esta reduzido. */
    static final SemEsc SEM_ESC = new SemEsc();

    /** Recalcula o buffer pro tamanho atual da superficie + remapeia o toque.
     *  Seguro re-rodar a cada mudanca. */
    static void ajustar(SurfaceView sv) {
        int aL = sv.getWidth(), aA = sv.getHeight();
        if (aL <= 0 || aA <= 0 || escala <= 1) return;
        int bL = Math.max(1, Math.round(aL / escala));
        int bA = Math.max(1, Math.round(aA / escala));
        sv.getHolder().setFixedSize(bL, bA);
        // transforma o evento de toque pra coordenada do buffer (ret false -> segue adiante)
        sv.setOnTouchListener(new Toque(bL / (float) aL, bA / (float) aA, aA - bA));
    }

    /** Aplica o buffer de render nas SurfaceView da arvore. Roda na UI thread.
     *  Testa pelo tipo (SurfaceView), nao pelo nome da classe. */
    static void aplicar(View v, int nL, int nA, StringBuilder log) {
        if (v instanceof SurfaceView) {
            SurfaceView sv = (SurfaceView) v;
            log.append(v.getClass().getSimpleName()).append(' ')
               .append(v.getWidth()).append('x').append(v.getHeight());
            // retira o listener anterior (seguro re-rodar)
            sv.removeOnLayoutChangeListener(LAYOUT);
            if (nL <= 0 || nA <= 0 || v.getWidth() <= 0 || v.getHeight() <= 0) {
                // buffer volta ao tamanho da superficie
                escala = 0;
                if (v.getWidth() > 0 && v.getHeight() > 0) {
                    sv.getHolder().setFixedSize(v.getWidth(), v.getHeight());
                }
                sv.getHolder().setSizeFromLayout();
                sv.requestLayout();
                sv.setOnTouchListener(null);
                log.append("->tela");
            } else {
                escala = v.getWidth() / (float) nL;
                ajustar(sv);
                // refaz o buffer a cada mudanca de tamanho da superficie
                sv.addOnLayoutChangeListener(LAYOUT);
                sv.setOnKeyListener(SEM_ESC);
                log.append("->").append(nL).append('x').append(nA);
            }
            log.append(';');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                aplicar(g.getChildAt(i), nL, nA, log);
            }
        }
    }

    @Override
    public FREObject call(FREContext ctx, FREObject[] args) {
        try {
            Activity act = ctx.getActivity();
            int nL = args.length > 0 ? args[0].getAsInt() : 0;
            int nA = args.length > 1 ? args[1].getAsInt() : 0;

            Tarefa t = new Tarefa(act, nL, nA);
            if (Looper.myLooper() == Looper.getMainLooper()) t.run();
            else {
                act.runOnUiThread(t);
                if (!t.feito.await(2, TimeUnit.SECONDS)) throw new TimeoutException("tela ocupada");
            }
            return FREObject.newObject(t.saida.length() > 0 ? t.saida.toString() : "nenhuma superficie");
        } catch (Throwable e) {
            try { return FREObject.newObject("erro " + e); } catch (Throwable t) { return null; }
        }
    }

    /** Aplica o buffer a partir da decorView e sinaliza "feito" ao terminar. */
    static final class Tarefa implements Runnable {
        final Activity act; final int nL; final int nA;
        final StringBuilder saida = new StringBuilder(); final CountDownLatch feito = new CountDownLatch(1);
        Tarefa(Activity a, int l, int h) { act = a; nL = l; nA = h; }
        public void run() { try { aplicar(act.getWindow().getDecorView(), nL, nA, saida); } catch (Throwable t) { saida.append("erro ").append(t); } feito.countDown(); }
    }

    /** Toque -> coord do buffer; transforma o evento e deixa seguir adiante. */
    static final class Toque implements View.OnTouchListener {
        final float kx, ky, off;
        Toque(float kx, float ky, float off) { this.kx = kx; this.ky = ky; this.off = off; }
        public boolean onTouch(View v, MotionEvent ev) {
            Matrix m = new Matrix(); m.setScale(kx, ky); m.postTranslate(0, off);
            ev.transform(m);
            return false;
        }
    }

    /** Refaz o buffer quando a superficie muda de tamanho. */
    static final class Layout implements View.OnLayoutChangeListener {
        public void onLayoutChange(View v, int l, int t, int r, int b,
                                   int ol, int ot, int or, int ob) {
            // com o buffer no tamanho da tela nao mexe
            if (escala <= 1 || !(v instanceof SurfaceView)) return;
            int nw = r - l, nh = b - t, ow = or - ol, oh = ob - ot;
            if (nw == ow && nh == oh) return;            // so reage a mudanca de tamanho
            ajustar((SurfaceView) v);
        }
    }

    /** Consome a tecla Esc (111) enquanto o buffer esta reduzido (escala > 1). */
    static final class SemEsc implements View.OnKeyListener {
        public boolean onKey(View v, int k, KeyEvent e) {
            return k == KeyEvent.KEYCODE_ESCAPE && escala > 1;
        }
    }
}

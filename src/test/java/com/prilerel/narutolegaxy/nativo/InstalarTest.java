package com.prilerel.narutolegaxy.nativo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageInstaller;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

@Config(shadows = InstalarTest.SessaoGravada.class)
public class InstalarTest extends AirTeste {

    /** Robolectric's session drops what is written: this one keeps the bytes. */
    @Implements(PackageInstaller.Session.class)
    public static class SessaoGravada extends ShadowPackageInstaller.ShadowSession {
        static final ByteArrayOutputStream GRAVADO = new ByteArrayOutputStream();

        @Implementation
        @Override
        protected OutputStream openWrite(String nome, long desde, long tamanho) throws IOException {
            final OutputStream original = super.openWrite(nome, desde, tamanho);
            GRAVADO.reset();
            return new FilterOutputStream(GRAVADO) {
                @Override
                public void close() throws IOException {
                    original.close();
                }
            };
        }
    }

    @Test
    public void podeInstalarDizOQueOSistemaDiz() {
        shadowOf(tela.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("true", chamar("podeInstalar"));
        shadowOf(tela.getPackageManager()).setCanRequestPackageInstalls(false);
        assertEquals("false", chamar("podeInstalar"));
    }

    @Test
    public void abrirPermissaoAbreATelaDoPacote() {
        assertEquals("ok", chamar("abrirPermissao"));
        Intent i = shadowOf(tela).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, i.getAction());
        assertEquals("package:com.prilerel.naruto", i.getDataString());
    }

    @Test
    public void instalarEscreveASessao_eOResultadoChegaAoReceptor() throws Exception {
        File apk = new File(tela.getCacheDir(), "novo.apk");
        byte[] bytes = new byte[100000];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 7);
        Files.write(apk.toPath(), bytes);
        assertEquals("ok", chamar("instalar", apk.getPath()));
        assertArrayEquals(bytes, SessaoGravada.GRAVADO.toByteArray());
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric's session result carries no status: it reaches the receiver, which logs it.
        assertTrue(ShadowLog.getLogsForTag("Instalacao").get(0).msg.startsWith("status "));
        assertNull(shadowOf(tela).getNextStartedActivity());

        assertTrue(chamar("instalar", "/nao/existe.apk").startsWith("erro: "));
    }

    @Test
    public void pedidoDeConfirmacaoAbreATela() {
        Intent confirmar = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        Intent status = new Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirmar);
        new ResultadoInstalacao().onReceive(tela.getApplication(), status);
        Intent aberta = shadowOf(tela.getApplication()).getNextStartedActivity();
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", aberta.getAction());
        assertTrue((aberta.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}

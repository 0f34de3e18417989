/*
 * Keeps a cookie jar keyed by cookie name only, with domain and path ignored, backed by a
 * tab-separated file. The constructor loads the file, guardar merges Set-Cookie values, cabecalho
 * renders the Cookie header and limpar empties the jar. guardar and limpar write the file back
 * right away. The public methods lock the instance while they touch the map, and ler runs only
 * from the constructor.
 */
package com.prilerel.narutolegaxy.nativo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CookiesProxy {
    /**
     * Backing file. When null, ler and gravar both return early, so cookies live in memory only.
     */
    private final File arquivo;
    // name -> {value, expiry in ms since epoch, or -1 for session cookies}
    private final Map<String, String[]> cookies = new LinkedHashMap<>();

    /**
     * The file is loaded before the object is handed out, so the jar starts with the cookies saved
     * earlier that have not expired.
     */
    public CookiesProxy(File arquivo) {
        this.arquivo = arquivo;
        ler();
    }

    // Writes to a temporary file first and then moves it over the real one.
    private void gravar() {
        if (this.arquivo == null) {
            return;
        }
        OutputStreamWriter outputStreamWriter = null;
        try {
            File arquivoTemp = new File(this.arquivo.getPath() + ".tmp");
            outputStreamWriter = new OutputStreamWriter(new FileOutputStream(arquivoTemp), "UTF-8");
            for (Map.Entry<String, String[]> entry : this.cookies.entrySet()) {
                // The line format must match ler: exactly three tab-separated fields, with the
                // expiry written as a decimal string such as -1 or 1060000.
                outputStreamWriter.write(entry.getKey() + "\t" + entry.getValue()[0] + "\t" + entry.getValue()[1] + "\n");
            }
            outputStreamWriter.close();
            outputStreamWriter = null;
            // If renameTo will not replace an existing target, the old file is deleted and the
            // rename is tried once more.
            if (!arquivoTemp.renameTo(this.arquivo)) {
                this.arquivo.delete();
                arquivoTemp.renameTo(this.arquivo);
            }
        } catch (Exception e) {
        } finally {
            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.close();
                } catch (Exception e2) {
                }
            }
        }
    }

    /**
     * Reads the file line by line and keeps lines with exactly three fields whose expiry is -1 or
     * still in the future. For example, at now=1000 an expiry of 500 is skipped and 2000 is kept.
     * A repeated name overwrites the earlier entry. Any exception, such as a non-numeric expiry,
     * empties the whole map, so a bad file gives an empty jar rather than a partial one.
     */
    private void ler() {
        if (this.arquivo != null) {
            if (this.arquivo.isFile()) {
                BufferedReader bufferedReader = null;
                try {
                    try {
                        bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(this.arquivo), "UTF-8"));
                        long currentTimeMillis = System.currentTimeMillis();
                        while (true) {
                            String readLine = bufferedReader.readLine();
                            if (readLine != null) {
                                String[] split = readLine.split("\t");
                                if (split.length == 3) {
                                    // A negative expiry marks a session cookie, which is kept no
                                    // matter the time.
                                    long expira = Long.parseLong(split[2]);
                                    if (expira < 0 || expira > currentTimeMillis) {
                                        this.cookies.put(split[0], new String[]{split[1], split[2]});
                                    }
                                }
                            } else {
                                if (bufferedReader != null) {
                                    try {
                                        bufferedReader.close();
                                        return;
                                    } catch (Exception e) {
                                        return;
                                    }
                                }
                                return;
                            }
                        }
                    } catch (Exception e2) {
                        this.cookies.clear();
                        if (bufferedReader != null) {
                            try {
                                bufferedReader.close();
                            } catch (Exception e3) {
                            }
                        }
                    }
                } catch (Throwable th) {
                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();
                        } catch (Exception e4) {
                        }
                    }
                    throw th;
                }
            }
        }
    }

    /**
     * Builds the Cookie header value as name=value pairs joined by "; " in insertion order, so a=1
     * and b=2 give "a=1; b=2". Returns an empty string when no cookie is live. Expired entries
     * leave memory here, but the file is not rewritten.
     */
    public synchronized String cabecalho() {
        long currentTimeMillis = System.currentTimeMillis();
        StringBuilder builder = new StringBuilder();
        List<String> vencidos = new ArrayList<>();
        for (Map.Entry<String, String[]> entry : this.cookies.entrySet()) {
            long expira = Long.parseLong(entry.getValue()[1]);
            if (expira < 0 || expira > currentTimeMillis) {
                if (builder.length() > 0) {
                    builder.append("; ");
                }
                builder.append(entry.getKey());
                builder.append('=');
                builder.append(entry.getValue()[0]);
            } else {
                // The keys are collected rather than removed inside the loop, because removing
                // from the map during its entry iteration would throw
                // ConcurrentModificationException.
                vencidos.add(entry.getKey());
            }
        }
        // expired cookies are dropped after the iteration
        for (String s : vencidos) {
            this.cookies.remove(s);
        }
        return builder.toString();
    }

    /**
     * Parses one Set-Cookie value. If parsing throws, the method returns without touching the map
     * or the file.
     */
    public synchronized void guardar(String setCookie) {
        List<HttpCookie> recebidos;
        try {
            recebidos = HttpCookie.parse(setCookie);
        } catch (Exception e) {
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();
        for (HttpCookie httpCookie : recebidos) {
            long maxAge = httpCookie.getMaxAge();
            // A Max-Age of 0 or a null value deletes the cookie by name. HttpCookie reports -1
            // when no expiry was given, and that is stored as a session cookie. Otherwise seconds
            // become an absolute time: max-age 60 at now=1,000,000 ms stores 1,060,000.
            if (maxAge != 0 && httpCookie.getValue() != null) {
                if (maxAge < 0) {
                    maxAge = -1;
                } else {
                    maxAge = (maxAge * 1000) + currentTimeMillis;
                }
                this.cookies.put(httpCookie.getName(), new String[]{httpCookie.getValue(), String.valueOf(maxAge)});
            } else {
                this.cookies.remove(httpCookie.getName());
            }
        }
        // Runs after any input that parsed, deletions included, so the file matches the map once
        // guardar returns.
        gravar();
    }

    /**
     * Empties the memory and the file. With a null file, only memory is cleared.
     */
    public synchronized void limpar() {
        this.cookies.clear();
        gravar();
    }
}

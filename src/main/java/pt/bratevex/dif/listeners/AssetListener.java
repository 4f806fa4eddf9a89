/*
 * Serves a registered asset, looked up by the "assetID" request parameter, with caching headers
 * and optional compression. processRequest passes the id to returnAsset, which fetches the asset
 * from AssetManager and sets content type, Cache-Control, Expires and an ETag equal to the id. A
 * matching If-None-Match gets 304 with no body; otherwise the asset's stream is copied through
 * gzip, zip or plain output, chosen from the asset and Accept-Encoding. The dispatcher cleanup is
 * then run, flagged as success or failure.
 */
package pt.bratevex.dif.listeners;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import pt.bratevex.dif.controller.AbstractDIFDispatcher;
import pt.bratevex.dif.controller.objects.RESTAction;
import pt.bratevex.dif.exception.controller.ControllerException;
import pt.bratevex.dif.presentation.assets.AssetManager;
import pt.bratevex.dif.presentation.assets.IAsset;
import pt.bratevex.dif.utils.logging.DIFLogger;

/**
 * 
 * <p>
 * The listener that is responsible to serve all virtual assets.
 * </p>
 */
public class AssetListener extends HttpListener {

    /**
     * Copy buffer size: 100 * 1024 = 102400 bytes per read.
     */
    private static final int READ_CACHE = 100 * 1024;

    private static final long serialVersionUID = -5129451303399518776L;

    /**
     * @see pt.bratevex.dif.listeners.HttpListener#processRequest(javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse, pt.bratevex.dif.controller.objects.RESTAction)
     */
    @Override
    protected void processRequest(HttpServletRequest req, HttpServletResponse resp, RESTAction restAction) throws ServletException, IOException {

        String assetID = req.getParameter("assetID");

        // Without an assetID nothing is written or set here.
        if (assetID != null) {
            returnAsset(assetID, req, resp);
        }
    }

	private void returnAsset(String assetID, HttpServletRequest req, HttpServletResponse resp) {

        IAsset asset = AssetManager.getInstance().getAsset(assetID);

        // An unknown id is only logged; no error status is set.
        if (asset == null) {
            DIFLogger.getLogger().warn("Requested asset does not exist: " + assetID);
        } else {
            // Expires is now plus the asset's expiration with milliseconds cleared; e.g. 3600
            // seconds gives a time one hour ahead, matching max-age=3600.
            Calendar expires = Calendar.getInstance();
            expires.add(Calendar.SECOND, asset.getExpirationInSeconds().intValue());
            expires.set(Calendar.MILLISECOND, 0);

            resp.setContentType(asset.getContentType());
            resp.setHeader("Cache-Control", String.format("max-age=%d", asset.getExpirationInSeconds()));
            resp.setDateHeader("Expires", expires.getTime().getTime());
            resp.setHeader("ETag", assetID);

            String previousToken = req.getHeader("If-None-Match");

            // The id doubles as the ETag, so any client sending back the same id gets 304 and no
            // body.
            if (previousToken != null && previousToken.equals(assetID)) {
                DIFLogger.getLogger().debug("Not modified: " + assetID);
                resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                resp.setHeader("Last-Modified", req.getHeader("If-Modified-Since"));
                return;
            } else {
                DIFLogger.getLogger().debug("Serving new version of: " + assetID);
                // Last-Modified is the serving time with milliseconds cleared, since HTTP dates
                // carry whole seconds.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.MILLISECOND, 0);
                resp.setDateHeader("Last-Modified", cal.getTime().getTime());
            }

            try {
                OutputStream out = null;

                // Compression applies only when the asset asks for it; gzip wins when
                // Accept-Encoding contains both words, because it is checked first.
                if (asset.getCompressContent()) {
                    String encodings = req.getHeader("Accept-Encoding");

                    if ((encodings != null) && (encodings.indexOf("gzip") != -1)) {
                        resp.setHeader("Content-Encoding", "gzip");

                        out = new GZIPOutputStream(resp.getOutputStream());
                    } else if ((encodings != null) && (encodings.indexOf("compress") != -1)) {
                        resp.setHeader("Content-Encoding", "x-compress");

                        // ZipOutputStream needs an open entry before any write, hence the fixed
                        // entry name.
                        out = new ZipOutputStream(resp.getOutputStream());
                        ((ZipOutputStream) out).putNextEntry(new ZipEntry("dummy name"));
                    } else {
                        out = resp.getOutputStream();
                    }
                } else {
                    out = resp.getOutputStream();
                }

                // A null stream is tolerated: the output is just closed, giving an empty body and
                // a length of 0.
                InputStream input = asset.getResourceStream(req, getServletContext());

                Long contentLength = 0L;

                if (input != null) {
                    byte[] buf = new byte[READ_CACHE];
                    int length;

                    // Reads until read returns -1; the total is a Long so sums past
                    // Integer.MAX_VALUE don't overflow.
                    do {
                        length = input.read(buf);

                        if (length >= 0) {
                            contentLength += length;
                            out.write(buf, 0, length);
                        }
                    } while (length >= 0);
                    input.close();
                }

                // Closing a compressing stream writes its trailer, which finishes the body.
                out.close();

                // setContentLength takes an int, so larger totals go into a header string instead.
                if (contentLength > Integer.MAX_VALUE) {
                    resp.setHeader("content-length", "" + contentLength);
                } else {
                    resp.setContentLength(contentLength.intValue());
                }
                
        		AbstractDIFDispatcher.performCleanup(null, true);

            } catch (Exception exception) {
                try {
            		AbstractDIFDispatcher.performCleanup(null, false);
				} catch (ControllerException controllerException) {
					controllerException.printStackTrace();
				}
                exception.printStackTrace();
                // Status can only change while the response is uncommitted; after that the failure
                // shows only in the stack trace.
                if (!resp.isCommitted()) {
                    resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
            }
        }
    }
}

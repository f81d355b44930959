/*
 * Takes a POSTed JSON body at /metadata and forwards it with HTTP PUT to an admin options URL,
 * which init builds once from servlet init parameters. The upstream status, headers, locale and
 * body are then relayed back to the caller. Connection details live in fields that init sets and
 * every request reads. Each request creates its own HTTP client, closed after the upstream body
 * has been streamed out, or at once if forwarding fails.
 */
package com.selrobex.annex.jaxrs;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.servlet.ServletConfig;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Defines a web service to provide metadata configurations
 */
@Path("/metadata")
public final class MetadataService implements AnnexService {

    /**
     * Set by init and only read afterwards; a null mUser is what turns off credentials in
     * metadata.
     */
    private String mUrl = null;
    private String mUser = null;
    private String mPwd = null;

    @Context
    protected ServletConfig mConfig;

    @PostConstruct
    public void init() {

        // An empty or missing protocol, host or port falls back to http, localhost or 5820. With
        // only the repository set to movies, the URL is built from those defaults followed by
        // /admin/databases/movies/options.
        final String aProtocol =
                Strings.isNullOrEmpty(mConfig.getInitParameter("annex.db.protocol")) ? "http" : mConfig.getInitParameter("annex.db.protocol");

        final String aHost =
                Strings.isNullOrEmpty(mConfig.getInitParameter("annex.db.host")) ? "localhost" : mConfig.getInitParameter("annex.db.host");

        final String aPort =
                Strings.isNullOrEmpty(mConfig.getInitParameter("annex.db.port")) ? "5820" : mConfig.getInitParameter("annex.db.port");

        // The repository has no default; if it is missing, StringBuilder appends the text null
        // into the path.
        final String aDb = mConfig.getInitParameter("annex.db.repository");
        mUser = mConfig.getInitParameter("annex.db.user");
        mPwd = mConfig.getInitParameter("annex.db.password");

        final StringBuilder aBuilder = new StringBuilder();
        aBuilder.append(aProtocol);
        aBuilder.append("://");
        aBuilder.append(aHost);
        aBuilder.append(":");
        aBuilder.append(aPort);
        aBuilder.append("/admin/databases/");
        aBuilder.append(aDb);
        aBuilder.append("/options");

        mUrl = aBuilder.toString();
    }

    @POST
    public Response metadata(final InputStream theBody) {

        // A new client is made for each call, because its connection manager is shut down once
        // this response has been written.
        final DefaultHttpClient aHttpClient = new DefaultHttpClient();
        if (mUser != null) {
            aHttpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(mUser, mPwd));
        }

        try {
            final HttpPut aHttpPut = new HttpPut(mUrl);
            aHttpPut.addHeader("Accept", "application/json");
            aHttpPut.addHeader("Content-Type", "application/json");

            // The whole request body is read into memory as UTF-8; a null body becomes an empty
            // string, so an empty entity is sent.
            final StringEntity anEntity = new StringEntity(convertStreamToString(theBody), Charsets.UTF_8);
            aHttpPut.setEntity(anEntity);

            final HttpResponse aResponse = aHttpClient.execute(aHttpPut);

            final Response.ResponseBuilder aBuilder = Response.status(aResponse.getStatusLine().getStatusCode());
            for (Header aHeader : aResponse.getAllHeaders()) {
                aBuilder.header(aHeader.getName(), aHeader.getValue());
            }

            aBuilder.language(aResponse.getLocale());

            StreamingOutput aOutStream = new StreamingOutput() {

                public void write(OutputStream theOS) throws IOException,
                        WebApplicationException {

                    InputStream aInStream = null;
                    try {
                        // This runs later, when the container writes the response, which is why
                        // the client stays open after returning. Bytes are copied one at a time
                        // until read returns -1.
                        aInStream = aResponse.getEntity().getContent();
                        for (int data = aInStream.read(); data != -1; data =
                                aInStream.read()) {
                            theOS.write(data);
                        }
                    }
                    finally {
                        if (aInStream != null) {
                            aInStream.close();
                        }
                        // Shutting down in finally releases the connection whether the copy
                        // succeeds or fails.
                        aHttpClient.getConnectionManager().shutdown();
                    }
                }
            };

            return aBuilder.entity(aOutStream).build();
        }
        catch (Exception e) {
            e.printStackTrace();
            // Any failure while building or sending the PUT shuts the client down at once and
            // returns status 500, with the exception message as the body.
            aHttpClient.getConnectionManager().shutdown();
            return Response.serverError().entity(e.getMessage()).build();
        }

    }

    @PreDestroy
    public void destroy() {

    }

    private String convertStreamToString(final InputStream theIs) throws IOException {

        if (theIs != null) {
            return new String(ByteStreams.toByteArray(theIs), Charsets.UTF_8);
        }
        else {
            return "";
        }
    }


}

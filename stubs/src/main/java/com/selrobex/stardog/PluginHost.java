package com.selrobex.stardog;

import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.stardog.protocols.SPECMessageContext;
import com.selrobex.stardog.protocols.http.annex.GraphService;
import com.selrobex.stardog.protocols.http.annex.SearchService;
import com.selrobex.stardog.protocols.http.server.HTTPConnectionContext;
import com.google.inject.Guice;
import com.google.inject.Injector;

import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpHeaders;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the database server's part in running the annex plug-in: it loads the sample data
 * into the knowledge base, builds the request message the server would build from an HTTP
 * request, hands it to the plug-in's service function and prints the reply.
 * <p>Run: {@code PluginHost TYPE KB [match.NAME=VALUE]... [param.NAME=VALUE]... [header.NAME=VALUE]... [body=TEXT]}</p>
 */
public final class PluginHost {

	private PluginHost() {
	}

	public static void main(String[] theArgs) throws IOException {
		Kernel aKernel = new Kernel();
		// The server serves databases it already holds; this instead loads the fixed sample file
		// into the named knowledge base on every run.
		aKernel.load(theArgs[1], new File("stubs/data/sample.ttl"));
		Injector aInjector = Guice.createInjector(theBinder -> theBinder.bind(Kernel.class).toInstance(aKernel));

		Map<String, String> aMatches = new HashMap<String, String>();
		aMatches.put("kb", theArgs[1]);
		Map<String, List<String>> aParameters = new HashMap<String, List<String>>();
		HttpHeaders aHeaders = new DefaultHttpHeaders();
		String aBody = null;
		for (int i = 2; i < theArgs.length; i++) {
			String[] aPair = theArgs[i].split("=", 2);
			if (aPair[0].startsWith("match.")) {
				aMatches.put(aPair[0].substring(6), aPair[1]);
			} else if (aPair[0].startsWith("param.")) {
				aParameters.computeIfAbsent(aPair[0].substring(6), k -> new ArrayList<String>()).add(aPair[1]);
			} else if (aPair[0].startsWith("header.")) {
				aHeaders.add(aPair[0].substring(7), aPair[1]);
			} else if (aPair[0].equals("body")) {
				aBody = aPair[1];
			}
		}
		SPECMessageContext aContext = new SPECMessageContext()
				.put(HTTPConnectionContext.MATCHES, aMatches)
				.put(HTTPConnectionContext.PARAMETERS, aParameters)
				.put(HTTPConnectionContext.HEADERS, aHeaders);
		MessageType aType = new MessageType(Integer.parseInt(theArgs[0]), "Request");
		Message<SPECMessageContext, String> aRequest = Message.create(1, aType, aType, aContext, aBody);

		EmbeddedChannel aChannel = new EmbeddedChannel();
		GraphService aGraph = aInjector.getInstance(GraphService.class);
		if (aGraph.canHandle(aType)) {
			aGraph.handleMessage(aRequest, aChannel);
		} else {
			aInjector.getInstance(SearchService.class).handleMessage(aRequest, aChannel);
		}
		Message<?, ?> aReply = aChannel.readOutbound();
		System.out.println("id=" + aReply.getId() + " type=" + aReply.getMessageType() + " body=" + aReply.getObject());
	}
}

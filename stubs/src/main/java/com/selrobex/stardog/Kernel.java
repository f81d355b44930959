package com.selrobex.stardog;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.selrobex.stardog.db.DatabaseConnection;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import info.aduna.lang.FileFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openrdf.model.Namespace;
import org.openrdf.query.BooleanQuery;
import org.openrdf.query.GraphQuery;
import org.openrdf.query.Query;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.QueryResults;
import org.openrdf.query.TupleQuery;
import org.openrdf.query.resultio.QueryResultFormat;
import org.openrdf.query.resultio.QueryResultIO;
import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.query.resultio.BooleanQueryResultFormat;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.sail.SailRepository;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParser;
import org.openrdf.rio.Rio;
import org.openrdf.rio.helpers.StatementCollector;
import org.openrdf.sail.inferencer.fc.ForwardChainingRDFSInferencer;
import org.openrdf.sail.memory.MemoryStore;

/**
 * Stand-in for the graph database server. It keeps named in-memory databases (Sesame stores with
 * RDFS inference) and answers the SPARQL protocol and a few administration calls over HTTP:
 * <ul>
 * <li>GET|POST /{db}/query: a SPARQL query, answered in the format the Accept header asks for;
 * inferred statements are included unless the SD-Reasoning header is NONE or absent</li>
 * <li>POST /{db}/update: a SPARQL update</li>
 * <li>GET /{db}/namespaces: the namespaces as a JSON object prefix -&gt; name</li>
 * <li>PUT /admin/databases/{db}/options: the body names the options wanted; answers the value the
 * database holds for each (its name, its namespaces), null for the others; stores nothing</li>
 * </ul>
 * Stored prefixes may be used in queries without a PREFIX line, and the full-text pattern
 * {@code ?x <http://jena.hpl.hp.com/ARQ/property#textMatch> 'words'} matches literals holding
 * every word (case-insensitive, a trailing * matches a word prefix).
 * As the plug-in host, it hands out {@link DatabaseConnection}s on the same databases.
 * <p>Run: {@code Kernel [port=5820] name=file.ttl ...}</p>
 */
public final class Kernel {

	public static final String TEXT_MATCH = "<http://jena.hpl.hp.com/ARQ/property#textMatch>";

	private static final Pattern TEXT_MATCH_PATTERN = Pattern.compile(
			"(\\?\\w+)\\s*" + Pattern.quote(TEXT_MATCH) + "\\s*'((?:[^'\\\\]|\\\\.)*)'");

	private final Map<String, Repository> mDatabases = new ConcurrentHashMap<String, Repository>();
	private HttpServer mServer;

	/**
	 * Returns the named database, creating an empty one on first use.
	 */
	public synchronized Repository database(String theName) {
		Repository aRepo = mDatabases.get(theName);
		if (aRepo == null) {
			aRepo = new SailRepository(new ForwardChainingRDFSInferencer(new MemoryStore()));
			aRepo.initialize();
			try (RepositoryConnection aConn = aRepo.getConnection()) {
				aConn.setNamespace("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
				aConn.setNamespace("rdfs", "http://www.w3.org/2000/01/rdf-schema#");
				aConn.setNamespace("owl", "http://www.w3.org/2002/07/owl#");
				aConn.setNamespace("xsd", "http://www.w3.org/2001/XMLSchema#");
			}
			mDatabases.put(theName, aRepo);
		}
		return aRepo;
	}

	/**
	 * Loads an RDF file into the named database; its prefixes become the database's namespaces.
	 */
	public void load(String theName, File theFile) throws IOException {
		RDFFormat aFormat = Rio.getParserFormatForFileName(theFile.getName()).orElse(RDFFormat.TURTLE);
		RDFParser aParser = Rio.createParser(aFormat);
		StatementCollector aCollector = new StatementCollector();
		aParser.setRDFHandler(aCollector);
		try (InputStream aIn = new FileInputStream(theFile)) {
			aParser.parse(aIn, theFile.toURI().toString());
		}
		try (RepositoryConnection aConn = database(theName).getConnection()) {
			aConn.add(aCollector.getStatements());
			for (Map.Entry<String, String> aNs : aCollector.getNamespaces().entrySet()) {
				aConn.setNamespace(aNs.getKey(), aNs.getValue());
			}
		}
	}

	/**
	 * A connection to the named database, as the host hands it to a plug-in.
	 */
	public DatabaseConnection connect(String theName) {
		return new DatabaseConnection(database(theName).getConnection());
	}

	public Kernel start(int thePort) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("localhost", thePort), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
		return this;
	}

	public static void main(String[] theArgs) throws IOException {
		Kernel aKernel = new Kernel();
		int aPort = 5820;
		for (String aArg : theArgs) {
			String[] aPair = aArg.split("=", 2);
			if (aPair[0].equals("port")) {
				aPort = Integer.parseInt(aPair[1]);
			} else {
				aKernel.load(aPair[0], new File(aPair[1]));
			}
		}
		aKernel.start(aPort);
		System.out.println("Stand-in database server on http://localhost:" + aPort + "/ with databases " + aKernel.mDatabases.keySet());
	}

	private void handle(HttpExchange theExchange) throws IOException {
		try {
			String[] aPath = theExchange.getRequestURI().getPath().replaceAll("^/+", "").split("/");
			String aMethod = theExchange.getRequestMethod();
			if (aPath.length == 4 && aPath[0].equals("admin") && aPath[3].equals("options") && aMethod.equals("PUT")) {
				JsonObject aOptions = new JsonObject();
				for (String aName : JsonParser.parseString(body(theExchange)).getAsJsonObject().keySet()) {
					aOptions.add(aName, option(aPath[2], aName));
				}
				reply(theExchange, 200, "application/json", aOptions.toString().getBytes(StandardCharsets.UTF_8));
			} else if (aPath.length == 2 && aPath[1].equals("namespaces")) {
				reply(theExchange, 200, "application/json", new Gson().toJson(namespaces(aPath[0])).getBytes(StandardCharsets.UTF_8));
			} else if (aPath.length == 2 && aPath[1].equals("query")) {
				query(theExchange, aPath[0], params(theExchange).get("query"));
			} else if (aPath.length == 2 && aPath[1].equals("update")) {
				String aUpdate = params(theExchange).get("update");
				try (RepositoryConnection aConn = database(aPath[0]).getConnection()) {
					aConn.prepareUpdate(QueryLanguage.SPARQL, withPrefixes(aConn, aUpdate)).execute();
				}
				reply(theExchange, 200, "text/plain", new byte[0]);
			} else {
				reply(theExchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			reply(theExchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
		}
	}

	private Map<String, String> namespaces(String theDb) {
		Map<String, String> aNamespaces = new LinkedHashMap<String, String>();
		try (RepositoryConnection aConn = database(theDb).getConnection()) {
			for (Namespace aNs : QueryResults.asList(aConn.getNamespaces())) {
				aNamespaces.put(aNs.getPrefix(), aNs.getName());
			}
		}
		return aNamespaces;
	}

	/**
	 * The value the database holds for the named option: its name, its namespaces as
	 * prefix=namespace strings, or JSON null for an option it does not hold.
	 */
	private JsonElement option(String theDb, String theName) {
		if (theName.equals("database.name")) {
			return new JsonPrimitive(theDb);
		}
		if (theName.equals("database.namespaces")) {
			JsonArray aNamespaces = new JsonArray();
			namespaces(theDb).forEach((aPrefix, aName) -> aNamespaces.add(aPrefix + "=" + aName));
			return aNamespaces;
		}
		return JsonNull.INSTANCE;
	}

	private void query(HttpExchange theExchange, String theDb, String theQuery) throws IOException {
		String aReasoning = theExchange.getRequestHeaders().getFirst("SD-Reasoning");
		List<String> aAccepted = accepted(String.join(",", theExchange.getRequestHeaders().getOrDefault("Accept", new ArrayList<String>())));
		ByteArrayOutputStream aOut = new ByteArrayOutputStream();
		FileFormat aFormat;
		try (RepositoryConnection aConn = database(theDb).getConnection()) {
			Query aQuery = aConn.prepareQuery(QueryLanguage.SPARQL, withPrefixes(aConn, theQuery));
			aQuery.setIncludeInferred(aReasoning != null && !aReasoning.equals("NONE"));
			if (aQuery instanceof TupleQuery) {
				aFormat = choose(aAccepted, QueryResultIO::getWriterFormatForMIMEType, TupleQueryResultFormat.JSON);
				if (aFormat != null) {
					((TupleQuery) aQuery).evaluate(QueryResultIO.createTupleWriter((QueryResultFormat) aFormat, aOut));
				}
			} else if (aQuery instanceof GraphQuery) {
				aFormat = choose(aAccepted, Rio::getWriterFormatForMIMEType, RDFFormat.TURTLE);
				if (aFormat != null) {
					((GraphQuery) aQuery).evaluate(Rio.createWriter((RDFFormat) aFormat, aOut));
				}
			} else {
				aFormat = choose(aAccepted, QueryResultIO::getBooleanWriterFormatForMIMEType, BooleanQueryResultFormat.JSON);
				if (aFormat != null) {
					QueryResultIO.createBooleanWriter((QueryResultFormat) aFormat, aOut).handleBoolean(((BooleanQuery) aQuery).evaluate());
				}
			}
		}
		if (aFormat == null) {
			reply(theExchange, 406, "text/plain", ("No result format for " + aAccepted).getBytes(StandardCharsets.UTF_8));
		} else {
			reply(theExchange, 200, aFormat.getDefaultMIMEType(), aOut.toByteArray());
		}
	}

	/**
	 * Declares the stored namespaces the query does not declare itself, and turns full-text
	 * patterns into filters.
	 */
	public static String withPrefixes(RepositoryConnection theConn, String theQuery) {
		StringBuilder aPrologue = new StringBuilder();
		for (Namespace aNs : QueryResults.asList(theConn.getNamespaces())) {
			if (!Pattern.compile("(?i)PREFIX\\s+" + Pattern.quote(aNs.getPrefix()) + ":").matcher(theQuery).find()) {
				aPrologue.append("PREFIX ").append(aNs.getPrefix()).append(": <").append(aNs.getName()).append(">\n");
			}
		}
		return aPrologue + textMatch(theQuery);
	}

	/**
	 * {@code ?o textMatch 'ali* smith'} becomes a filter on ?o matching the words "ali..." and
	 * "smith".
	 */
	static String textMatch(String theQuery) {
		Matcher aMatcher = TEXT_MATCH_PATTERN.matcher(theQuery);
		StringBuffer aResult = new StringBuffer();
		while (aMatcher.find()) {
			String aVar = aMatcher.group(1);
			StringBuilder aFilter = new StringBuilder("FILTER(isLiteral(").append(aVar).append(")");
			String aWords = aMatcher.group(2).replaceAll("\\\\(.)", "$1").trim();
			for (String aWord : aWords.isEmpty() ? new String[0] : aWords.split("\\s+")) {
				boolean aPrefix = aWord.endsWith("*");
				aWord = aWord.replaceAll("\\*+$", "");
				if (aWord.isEmpty()) {
					continue;
				}
				String aRegex = "\\b" + Pattern.quote(aWord) + (aPrefix ? "" : "\\b");
				aFilter.append(" && REGEX(STR(").append(aVar).append("), \"")
						.append(aRegex.replace("\\", "\\\\").replace("\"", "\\\"")).append("\", \"i\")");
			}
			aMatcher.appendReplacement(aResult, Matcher.quoteReplacement(aFilter.append(")").toString()));
		}
		aMatcher.appendTail(aResult);
		return aResult.toString();
	}

	/**
	 * The first accepted format the lookup knows; the default when any format is accepted, else
	 * null.
	 */
	private static <F> F choose(List<String> theAccepted, java.util.function.Function<String, Optional<F>> theLookup, F theDefault) {
		for (String aMime : theAccepted) {
			Optional<F> aFormat = theLookup.apply(aMime);
			if (aFormat.isPresent()) {
				return aFormat.get();
			}
		}
		return theAccepted.isEmpty() || theAccepted.contains("*/*") ? theDefault : null;
	}

	/**
	 * The media types of an Accept header, the most preferred first.
	 */
	private static List<String> accepted(String theAccept) {
		List<String[]> aTypes = new ArrayList<String[]>();
		for (String aPart : theAccept.split(",")) {
			String[] aParams = aPart.trim().split(";");
			String aQuality = "1";
			for (String aParam : aParams) {
				if (aParam.trim().startsWith("q=")) {
					aQuality = aParam.trim().substring(2);
				}
			}
			aTypes.add(new String[] { aParams[0].trim(), aQuality });
		}
		aTypes.sort((a, b) -> Double.compare(Double.parseDouble(b[1]), Double.parseDouble(a[1])));
		List<String> aResult = new ArrayList<String>();
		aTypes.forEach(t -> aResult.add(t[0]));
		return aResult;
	}

	private static Map<String, String> params(HttpExchange theExchange) throws IOException {
		Map<String, String> aParams = new LinkedHashMap<String, String>();
		String aQuery = theExchange.getRequestURI().getRawQuery();
		String aBody = theExchange.getRequestMethod().equals("POST") ? body(theExchange) : "";
		String aContentType = String.valueOf(theExchange.getRequestHeaders().getFirst("Content-Type"));
		if (aContentType.startsWith("application/sparql-query")) {
			aParams.put("query", aBody);
		} else if (aContentType.startsWith("application/sparql-update")) {
			aParams.put("update", aBody);
		} else {
			aQuery = aQuery == null ? aBody : aQuery + "&" + aBody;
		}
		for (String aPair : aQuery == null ? new String[0] : aQuery.split("&")) {
			String[] aKeyValue = aPair.split("=", 2);
			if (aKeyValue.length == 2) {
				aParams.putIfAbsent(URLDecoder.decode(aKeyValue[0], "UTF-8"), URLDecoder.decode(aKeyValue[1], "UTF-8"));
			}
		}
		return aParams;
	}

	private static String body(HttpExchange theExchange) throws IOException {
		return new String(theExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static void reply(HttpExchange theExchange, int theStatus, String theType, byte[] theBody) throws IOException {
		theExchange.getResponseHeaders().set("Content-Type", theType);
		theExchange.sendResponseHeaders(theStatus, theBody.length == 0 ? -1 : theBody.length);
		try (OutputStream aOut = theExchange.getResponseBody()) {
			aOut.write(theBody);
		}
	}
}

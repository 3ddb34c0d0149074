package coldfusion.rest.scanning;

import coldfusion.compiler.CFMLPage;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.rest.core.AppNameRootPair;
import coldfusion.rest.servlet.CFResponseFilter;
import coldfusion.rest.swagger.SwaggerProviderService;
import coldfusion.runtime.ArgumentCollection;
import coldfusion.runtime.Cast;
import coldfusion.runtime.JSONUtils;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.UDFMethod;
import coldfusion.runtime.XMLizerUtils;
import coldfusion.util.RuntimeWrapper;

import jakarta.servlet.ServletContext;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Cookie;
import jakarta.ws.rs.core.Form;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.glassfish.jersey.process.Inflector;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.model.Resource;

/**
 * The resources of one REST application, built from its REST components: each component under the application's
 * folders with rest="true" is a resource at its restpath (else its name); each of its remote functions with an
 * httpmethod is a method of it, or of the sub-resource its own restpath names, producing the types of its
 * produces attribute (else the component's, else JSON, XML and text). A call makes a new instance of the
 * component and runs the function with the arguments its cfargument restargsource (path by default, query,
 * form, header, cookie) and restargname name. The result, written in the chosen type, is left on the
 * FusionContext for CFResponseFilter. The API docs of the components go to the servlet context attribute
 * "cfrestservices", which SwaggerProviderService serves.
 */
public class CFResourceConfig extends ResourceConfig {
	private static final List<String> DEFAULT_TYPES = List.of("application/json", "application/xml", "text/plain");

	public CFResourceConfig(File[] applicationRoot, ServletContext context, boolean skipCFC, AppNameRootPair appNameRootPair) {
		Map<String, Object> docs = new LinkedHashMap<>();
		List<Object> apis = new ArrayList<>();
		String webRoot = context.getRealPath("/");
		for (File root : skipCFC ? new File[0] : applicationRoot) {
			try (Stream<Path> files = Files.walk(root.toPath())) {
				for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".cfc"))::iterator) {
					String rel = new File(webRoot).toPath().relativize(p).toString();
					Component c = component(p.toFile(), rel.substring(0, rel.length() - 4).replace(File.separatorChar, '.'));
					if (c != null) {
						registerResources(c.build());
						docs.put("/" + c.path, JSONUtils.serializeJSON(c.doc));
						apis.add(map("path", "/" + c.path, "description", c.metadata.get("hint")));
					}
				}
			} catch (IOException e) {
				throw new RuntimeWrapper(e);
			}
		}
		docs.put("api-docs", JSONUtils.serializeJSON(map("apiVersion", "1.0", "swaggerVersion", "1.2", "apis", apis)));
		synchronized (context) {
			Map<String, Object> services = (Map<String, Object>) context.getAttribute("cfrestservices");
			if (services == null)
				context.setAttribute("cfrestservices", services = new HashMap<>());
			services.put(appNameRootPair.appName, docs);
		}
		register(CFResponseFilter.class);
		register(SwaggerProviderService.class);
		register(new ErrorMapper());
	}

	/** The component of the file, if it is a REST component; a file that does not load is logged and left out. */
	private static Component component(File file, String fullName) {
		try {
			Component c = new Component(file, fullName);
			return c.metadata.get("rest") != null && Cast._boolean(c.metadata.get("rest")) ? c : null;
		} catch (Throwable t) {
			CFLogs.SERVER_LOG.error(t);
			return null;
		}
	}

	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return m;
	}

	private static String attribute(Map<?, ?> metadata, String name) {
		Object v = metadata.get(name);
		return v == null ? null : Cast._String(v).trim();
	}

	/** A REST component: its loaded template, metadata, resource path and API doc. */
	private static final class Component {
		final File file;
		final String fullName;
		final TemplateProxy template;
		final Struct metadata;
		final String path;
		final Map<String, Object> doc;

		Component(File file, String fullName) throws Throwable {
			this.file = file;
			this.fullName = fullName;
			template = new TemplateProxy(new CFMLPage(file), fullName);
			metadata = newInstance().metadata;
			String restPath = attribute(metadata, "restpath");
			path = trim(restPath != null ? restPath : file.getName().substring(0, file.getName().length() - 4));
			doc = map("apiVersion", "1.0", "swaggerVersion", "1.2", "basePath", "$", "resourcePath", "/" + path, "apis", new ArrayList<>());
		}

		TemplateProxy newInstance() throws Throwable {
			return ((CFMLPage) template.page).newInstance(fullName, FusionContext.getCurrent().pageContext);
		}

		Resource build() {
			Resource.Builder resource = Resource.builder(path);
			Map<String, Resource.Builder> children = new HashMap<>();
			for (Object o : (List<?>) metadata.get("functions")) {
				Struct fn = (Struct) o;
				String httpMethod = attribute(fn, "httpmethod");
				if (httpMethod == null || !"remote".equalsIgnoreCase(attribute(fn, "access")))
					continue;
				String sub = attribute(fn, "restpath");
				Resource.Builder target = sub == null || trim(sub).isEmpty() ? resource
						: children.computeIfAbsent(trim(sub), s -> Resource.builder(s));
				String produces = attribute(fn, "produces") != null ? attribute(fn, "produces") : attribute(metadata, "produces");
				List<String> types = produces == null ? DEFAULT_TYPES : List.of(produces.split("\\s*,\\s*"));
				target.addMethod(httpMethod.toUpperCase()).produces(types.toArray(new String[0])).handledBy(new Handler(this, fn, types));
				List<Object> parameters = new ArrayList<>();
				for (Object p : (List<?>) fn.get("parameters"))
					parameters.add(map("name", attribute((Map<?, ?>) p, "name"), "paramType", source((Map<?, ?>) p), "type",
							attribute((Map<?, ?>) p, "type"), "required", ((Map<?, ?>) p).get("required") != null && Cast._boolean(((Map<?, ?>) p).get("required"))));
				((List<Object>) doc.get("apis")).add(map("path", "/" + path + (target == resource ? "" : "/" + trim(sub)), "operations",
						List.of(map("method", httpMethod.toUpperCase(), "nickname", attribute(fn, "name"), "summary", fn.get("hint"), "produces", types,
								"parameters", parameters))));
			}
			for (Resource.Builder child : children.values())
				resource.addChildResource(child.build());
			return resource.build();
		}

		private static String trim(String path) {
			return path.replaceAll("^/+|/+$", "");
		}
	}

	/** Where an argument comes from: its restargsource, "path" by default. */
	private static String source(Map<?, ?> parameter) {
		String s = attribute(parameter, "restargsource");
		return s == null ? "path" : s.toLowerCase();
	}

	/** Runs one function of a REST component for a request. */
	private static final class Handler implements Inflector<ContainerRequestContext, Object> {
		private final Component component;
		private final Struct fn;
		private final List<String> types;

		Handler(Component component, Struct fn, List<String> types) {
			this.component = component;
			this.fn = fn;
			this.types = types;
		}

		public Object apply(ContainerRequestContext request) {
			FusionContext fc = FusionContext.getCurrent();
			ArgumentCollection args = new ArgumentCollection();
			Form form = null;
			for (Object o : (List<?>) fn.get("parameters")) {
				Map<?, ?> p = (Map<?, ?>) o;
				String name = attribute(p, "restargname") != null ? attribute(p, "restargname") : attribute(p, "name");
				Object value;
				switch (source(p)) {
				case "query":
					value = request.getUriInfo().getQueryParameters().getFirst(name);
					break;
				case "form":
					if (form == null) {
						((ContainerRequest) request).bufferEntity();
						form = ((ContainerRequest) request).readEntity(Form.class);
					}
					value = form.asMap().getFirst(name);
					break;
				case "header":
					value = request.getHeaderString(name);
					break;
				case "cookie":
					Cookie cookie = request.getCookies().get(name);
					value = cookie == null ? null : cookie.getValue();
					break;
				default:
					value = request.getUriInfo().getPathParameters().getFirst(name);
				}
				if (value != null)
					args.put(attribute(p, "name"), value);
			}
			Object value;
			try {
				TemplateProxy instance = component.newInstance();
				value = ((UDFMethod) instance.get(attribute(fn, "name"))).call(fc, instance, args);
			} catch (RuntimeException e) {
				throw e;
			} catch (Throwable t) {
				throw new RuntimeWrapper(t);
			}
			if (fc.isCustomRestResponse())
				return null;
			MediaType type = responseType(request);
			Object entity = value == null ? null : format(value, type);
			fc.setRestCustomResponse(entity);
			return entity == null ? null : Response.ok(entity, type).build();
		}

		/** The first produced type that the request accepts, or the first produced type. */
		private MediaType responseType(ContainerRequestContext request) {
			for (MediaType accepted : request.getAcceptableMediaTypes())
				for (String t : types)
					if (accepted.isCompatible(MediaType.valueOf(t)))
						return MediaType.valueOf(t);
			return MediaType.valueOf(types.get(0));
		}

		private static Object format(Object value, MediaType type) {
			if (type.getSubtype().endsWith("json"))
				return JSONUtils.serializeJSON(value);
			if (type.getSubtype().endsWith("xml"))
				return value instanceof coldfusion.xml.XmlNodeList ? value.toString() : XMLizerUtils.serializeXML(value, false);
			return Cast._String(value);
		}
	}

	/** Gives every error response a body: the status text of a refused request, else the error's message (500). */
	private static final class ErrorMapper implements ExceptionMapper<Throwable> {
		public Response toResponse(Throwable t) {
			if (t instanceof WebApplicationException) {
				Response r = ((WebApplicationException) t).getResponse();
				return Response.fromResponse(r).entity(r.getStatusInfo().getReasonPhrase()).type(MediaType.TEXT_PLAIN_TYPE).build();
			}
			while (t instanceof RuntimeWrapper && t.getCause() != null)
				t = t.getCause();
			return Response.serverError().entity(String.valueOf(t.getMessage())).type(MediaType.TEXT_PLAIN_TYPE).build();
		}
	}
}

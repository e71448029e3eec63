/*
 * Exposes HTTP endpoints that forward calls, by method name, version, session and parameter
 * strings, to the shared reflective dispatcher `rcm` and turn its results into text or file
 * downloads. When no session string is given but `ent_id` is, most endpoints build a
 * `ServiceSession` from the `ent_id`, `user_id`, `user_name` and `locale` query parameters. In the
 * text endpoints a null result becomes an empty string, a String passes through unchanged, and any
 * other object is serialized with fastjson. Errors become a failure JSON with code "10000". The
 * import endpoint wraps uploaded file parts as `FileImportObject`s and closes their streams
 * afterwards, and the export endpoints add download headers or write straight to the servlet
 * response.
 */
package com.product.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.product.component.CommonServiceImpl;
import com.product.model.FileImportObject;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;
import com.product.util.Utils;
import com.sun.jersey.multipart.FormDataBodyPart;
import com.sun.jersey.multipart.FormDataMultiPart;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

@Path("/")
public class ProductRest {
	private static final Logger logger = LoggerFactory.getLogger(ProductRest.class);

	/**
	 * Injected per request by JAX-RS; `test` and `getVersion` read it, and it is attached to every
	 * `FileImportObject` built in `callImportService`.
	 */
	@Context
	protected HttpServletRequest request;

	/**
	 * Written to directly by `callExportService` and `callRestServiceExcel`, which set headers on
	 * it or stream bytes into it.
	 */
	@Context
	protected HttpServletResponse response;

	/**
	 * One dispatcher instance shared by every request; `callRestService`, `callImportService` and
	 * `callExportServiceByGET2` all dispatch through it.
	 */
	private static ProductReflect rcm = new ProductReflect();

	@GET
	@Produces("text/html;charset=UTF-8")
	@Path("/")
	public String test() {
		// Returns the request URI plus " success", so a GET on the root shows the service answers.
		return request.getRequestURI() + " success";
	}

	@GET
	@Produces("text/html;charset=UTF-8")
	@Path("/getversion")
	public String getVersion() throws IOException {
		// getRealPath can return null when the app is not deployed as an unpacked directory, which
		// sends control to the classpath fallback below.
		String filename = request.getSession().getServletContext().getRealPath("/WEB-INF");
		if (!StringUtils.isEmpty(filename)) {
			filename = filename + "/classes/version.dat";
		} else {
			// For a classpath root URL such as "file:/C:/app/classes/", removing "file:" gives
			// "/C:/app/classes/", and substring(1) turns that into "C:/app/classes/version.dat".
			filename = Thread.currentThread().getContextClassLoader().getResource("").toString();
			if (StringUtils.isEmpty(filename)) {
				return "获取版本文件路径失败!";
			}
			filename = filename.replace("file:", "");
			// 移除第一个'/'
			filename = filename.substring(1);
			filename = filename + "version.dat";
		}
		// Kept as the result, path included, when neither a regular file nor a classpath resource
		// is found.
		String versionData = String.format("未找到版本文件:【%1$s】", filename);
		File file = new File(filename);
		if (file.exists() && file.isFile()) {
			FileReader reader = null;
			BufferedReader bufferReader = null;
			try {
				reader = new FileReader(file);
				bufferReader = new BufferedReader(reader);
				// Only the first line of the file counts as the version.
				versionData = bufferReader.readLine();
			} finally {
				// The buffered reader is closed first; the second close on the already-closed
				// FileReader has no effect.
				if (bufferReader != null)
					bufferReader.close();
				if (reader != null)
					reader.close();
			}

		} else if (Thread.currentThread().getContextClassLoader().getResource("version.dat") != null) {
			// 以jar运行时版本文件在类路径根下,不是文件
			try (BufferedReader in = new BufferedReader(new InputStreamReader(
					Thread.currentThread().getContextClassLoader().getResourceAsStream("version.dat"), StandardCharsets.UTF_8))) {
				versionData = in.readLine();
			}
		}

		return String.format("当前应用版本:%1$s", versionData);
	}

	@POST
	@Produces("text/plain;charset=UTF-8")
	@Path("/rest")
	public String callRestService(@QueryParam("method") String method, @QueryParam("session") String session,
			@QueryParam("version") String versionCode, String param,@QueryParam("ent_id") String ent_id,
			@QueryParam("user_id") String user_id, @QueryParam("user_name") String user_name,
			@QueryParam("encrypt") String encrypt, @QueryParam("locale") String locale) {
		// Concatenating each value with "" makes null parameters appear as "null" in the log
		// instead of failing the format.
		logger.debug(String.format("---->method=%1$s session=%2$s param=%3$s ent_id=%4$s user_id=%5$s user_name=%6$s locale=%7$s",method+"",session+"",param+"",ent_id+"",user_id+"",user_name+"",locale+""));
		try {
			// A session is synthesized only when none was passed and `ent_id` is present;
			// `user_id` is optional. Non-numeric ids make parseLong throw, which the catch below
			// turns into the failure JSON.
			if(StringUtils.isEmpty(session) && !StringUtils.isEmpty(ent_id)){
				ServiceSession ss=new ServiceSession();
				if(!StringUtils.isEmpty(ent_id))
					ss.setEnt_id(Long.parseLong(ent_id));
				if(!StringUtils.isEmpty(user_id))
					ss.setUser_id(Long.parseLong(user_id));
				ss.setUser_name(user_name);
				ss.setLocale(locale);
				session=JSON.toJSONString(ss);
			}
			// For this POST the parameter string is the raw request body.
			Object retdata = rcm.executeClassMethod(method,versionCode, session, param, encrypt);
			if (retdata == null) {
				return "";
			} else if (retdata instanceof String) {
				return (String) retdata;
			} else {
				return com.alibaba.fastjson.JSON.toJSONString(Utils.toNormalJSONObject(retdata));
			}
		} catch (Exception ex) {
			// The failure JSON carries code "10000" and the message from
			// `Utils.getLastExceptionMessage`, so callers always get a JSON body on error.
			ex.printStackTrace();
			return com.alibaba.fastjson.JSON
					.toJSONString(ServiceResponse.buildFailure(null, "10000", Utils.getLastExceptionMessage(ex)));
		}
	}

	@GET
	@Produces("text/plain;charset=UTF-8")
	@Path("/rest")
	public String callRestServiceByGET(@QueryParam("method") String method,
			@QueryParam("session") String session, @QueryParam("version") String versionCode,
			@QueryParam("param") String param,@QueryParam("ent_id") String ent_id,
			@QueryParam("user_id") String user_id, @QueryParam("user_name") String user_name,
			@QueryParam("encrypt") String encrypt, @QueryParam("locale") String locale) {
		// Same handling as the POST variant, but the parameter string comes from the "param" query
		// parameter.
		return callRestService(method, session, versionCode, param, ent_id, user_id, user_name, encrypt, locale);
	}
	
	@POST
	@Produces("text/plain;charset=UTF-8")
	@Path("/rest/js")
	public String callRestServiceByPost(@QueryParam("method") String method,
			@QueryParam("session") String session, @QueryParam("version") String versionCode,
			@QueryParam("param") String param,@QueryParam("ent_id") String ent_id,
			@QueryParam("user_id") String user_id, @QueryParam("user_name") String user_name,
			@QueryParam("encrypt") String encrypt, @QueryParam("locale") String locale) {
		// A POST to /rest/js also takes the parameter string from the query string, so the request
		// body is not read.
		return callRestService(method, session,versionCode, param, ent_id, user_id, user_name, encrypt, locale);
	}

	@POST
	@Path("/import")
	@Produces("text/plain;charset=UTF-8")
	@Consumes("multipart/form-data")
	public String callImportService(@QueryParam("method") String method, @QueryParam("session") String session,
			@QueryParam("version") String versionCode, @QueryParam("param") String param, FormDataMultiPart form,
			@QueryParam("ent_id") String ent_id, @QueryParam("user_id") String user_id,
			@QueryParam("user_name") String user_name, @QueryParam("encrypt") String encrypt,
			@QueryParam("locale") String locale) {
		// Declared outside the try so the finally block can close every stream collected, even
		// when dispatch throws.
		List<FileImportObject> list = new ArrayList<>();
		try {
			// Each form field name maps to the list of body parts sent under that name, hence the
			// unchecked cast below.
			Map<String, ?> mapFormData = form.getFields();
			Set<String> sets = mapFormData.keySet();
			if(StringUtils.isEmpty(session) && !StringUtils.isEmpty(ent_id)){
				ServiceSession ss=new ServiceSession();
				if(!StringUtils.isEmpty(ent_id))
					ss.setEnt_id(Long.parseLong(ent_id));
				if(!StringUtils.isEmpty(user_id))
					ss.setUser_id(Long.parseLong(user_id));
				ss.setUser_name(user_name);
				ss.setLocale(locale);
				session=JSON.toJSONString(ss);
			}

			for (String key : sets) {
				@SuppressWarnings("unchecked")
				List<FormDataBodyPart> parts = (List<FormDataBodyPart>) mapFormData.get(key);

				for (int i = 0; i < parts.size(); i++) {
					FormDataBodyPart part = parts.get(i);
					String filename = part.getContentDisposition().getFileName();
					logger.debug(key+":"+filename);
					// Only parts whose Content-Disposition names a file are kept; plain form
					// fields are skipped.
					if (!StringUtils.isEmpty(filename)) {
						FileImportObject fio = new FileImportObject();
						fio.setFilename(filename);
						// The upload stream is handed over unread; the dispatched method consumes
						// it, and it is closed in the finally block.
						fio.setStream(part.getValueAs(InputStream.class));
						fio.setServletrequest(request);
						list.add(fio);
					}

				}
			}
			// Unlike `executeClassMethod`, this call takes `encrypt` before `param`.
			Object retdata = rcm.executeClassMethodForListParam(method,versionCode, session, encrypt, param, list);
			if (retdata == null) {
				return "";
			} else if (retdata instanceof String) {
				return (String) retdata;
			} else {
				return com.alibaba.fastjson.JSON.toJSONString(Utils.toNormalJSONObject(retdata));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return com.alibaba.fastjson.JSON
					.toJSONString(ServiceResponse.buildFailure(null, "10000", Utils.getLastExceptionMessage(ex)));
		} finally {
			for (FileImportObject fio : list) {
				// Close failures are swallowed so one bad stream does not stop the others from
				// being closed.
				try {
					InputStream in = fio.getStream();
					if (in != null)
						in.close();
				} catch (Exception ex) {

				}
			}
		}
	}

	@GET
	@Produces("text/plain;charset=UTF-8")
	@Path("/export")
	public String callExportServiceByGET(@QueryParam("method") String method, @QueryParam("session") String session,
			@QueryParam("version") String version, @QueryParam("param") String param,@QueryParam("ent_id") String ent_id,
			@QueryParam("user_id") String user_id, @QueryParam("user_name") String user_name,
			@QueryParam("encrypt") String encrypt, @QueryParam("locale") String locale,
			@QueryParam("filename") String filename, @Context HttpHeaders headers) {
		// Arguments are reordered to match `callExportService`, which takes `encrypt` before
		// `param`.
		return callExportService(method, session,version, encrypt, param, ent_id, user_id, user_name, locale, filename, headers);
	}
	@GET
	@Path("/export/csv")
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_OCTET_STREAM })
	public Response callExportServiceByGET2(@QueryParam("method") String method, @QueryParam("session") String session,
			@QueryParam("version") String version,
			@QueryParam("encrypt") String encrypt, @QueryParam("param") String param, @QueryParam("ent_id") String ent_id,
			@QueryParam("user_id") String user_id, @QueryParam("user_name") String user_name,
			@QueryParam("locale") String locale, @QueryParam("filename") String filename, @Context HttpHeaders headers) {
		ByteArrayOutputStream os = null;
		Response.ResponseBuilder builder = null;
		try {
			if(StringUtils.isEmpty(session) && !StringUtils.isEmpty(ent_id)){
				ServiceSession ss=new ServiceSession();
				if(!StringUtils.isEmpty(ent_id))
					ss.setEnt_id(Long.parseLong(ent_id));
				if(!StringUtils.isEmpty(user_id))
					ss.setUser_id(Long.parseLong(user_id));
				ss.setUser_name(user_name);
				ss.setLocale(locale);
				session=JSON.toJSONString(ss);
			}
			Object retdata = rcm.executeClassMethod(method, version, session, param, encrypt);
			if (retdata == null) {
				return null;
			} else if (retdata instanceof ByteArrayOutputStream) {
				os = (ByteArrayOutputStream)retdata;
				InputStream in = new ByteArrayInputStream(os.toByteArray());
				builder = Response.ok(in);

				// Example: null gives "export.csv", "Report" gives "Report.csv", and "data.CSV"
				// stays as it is because the suffix test is case-insensitive.
				if (filename == null) {
					filename = "export.csv";
				}else {
					if (filename.toLowerCase().endsWith(".csv") == false) {
						filename = filename + ".csv";
					}
				}
				builder.header("Content-Disposition", "attachment; filename=" + filename);
				builder.type(MediaType.APPLICATION_OCTET_STREAM);
				return builder.build();
			} else {
				// Any other result is returned as its toString text.
				return Response.ok(retdata.toString()).build();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// If the download response was already being built when the exception was thrown, it
			// is still returned.
			if (builder != null) {
				Response.ok();
				return builder.build();
			} else {
				return null;
			}
		} finally {
			try {
				if(os!=null){
					os.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	@POST
	@Produces("text/plain;charset=UTF-8")
	@Path("/export")
	public String callExportService(@QueryParam("method") String method, @QueryParam("session") String session,
									@QueryParam("version") String versionCode, @QueryParam("encrypt") String encrypt, String param,
									@QueryParam("ent_id") String ent_id, @QueryParam("user_id") String user_id,
									@QueryParam("user_name") String user_name, @QueryParam("locale") String locale,
									@QueryParam("filename") String filename, @Context HttpHeaders headers) {
		try {
			// Reuses `callRestService`, so session building and error JSON come from there; a
			// failure JSON is also non-empty and so also gets the download headers below.
			String data = callRestService(method, session, versionCode, param, ent_id, user_id, user_name, encrypt, locale);
			if (!StringUtils.isEmpty(data)) {
				// These no-cache headers, together with an Expires date of 0, keep the exported
				// file out of caches.
				response.setHeader("Pragma", "No-cache");
				response.setHeader("Cache-Control", "No-cache");
				response.setDateHeader("Expires", 0);
				response.setCharacterEncoding("UTF-8");
				response.setContentType("application/ms-excel");
				// Falls back to "export.xls"; `Utils` builds the Content-Disposition value from
				// the request headers and the file name.
				if (StringUtils.isEmpty(filename))
					filename = "export.xls";
				response.setHeader("Content-Disposition", Utils.builderContentDispositionFileName(headers, filename));
			}

			return data;
		} catch (Exception ex) {
			ex.printStackTrace();
			return com.alibaba.fastjson.JSON
					.toJSONString(ServiceResponse.buildFailure(null, "10000", Utils.getLastExceptionMessage(ex)));
		}
	}

	@POST

	@Path("/rest/exportExcel")

	public void callRestServiceExcel(@QueryParam("method") String method, @QueryParam("session") String session,
			@QueryParam("version") String versionCode, @QueryParam("encrypt") String encrypt, String param,
			@QueryParam("ent_id") String ent_id, @QueryParam("user_id") String user_id,
			@QueryParam("user_name") String user_name, @QueryParam("locale") String locale,
			@QueryParam("type") String type, @QueryParam("url") String url, @QueryParam("fillName") String fillName,
			@QueryParam("cols") String cols, @QueryParam("tname") String tname, @QueryParam("istree") String istree,
			@QueryParam("childname") String childname) {

		logger.debug("---------------测试下载 exportExcel");

		// Unlike the other endpoints, this one keeps a `ServiceSession` object; when a session
		// string is passed, that string is parsed as JSON instead.
		ServiceSession contextSession = null;
		if (StringUtils.isEmpty(session) && !StringUtils.isEmpty(ent_id)) {

			contextSession = new ServiceSession();

			if (!StringUtils.isEmpty(ent_id))
				contextSession.setEnt_id(Long.parseLong(ent_id));

			if (!StringUtils.isEmpty(user_id))
				contextSession.setUser_id(Long.parseLong(user_id));

			contextSession.setUser_name(user_name);

			contextSession.setLocale(locale);

		} else {
			contextSession = JSON.parseObject(session, ServiceSession.class);
		}

		OutputStream os = null;

		// Bundles the query parameters into one export spec; note that the body parameter string
		// is stored under "params".
		JSONObject object = new JSONObject();
		object.put("type", type);
		object.put("url", url);
		object.put("params", param);
		object.put("cols", cols);
		object.put("tname", tname);
		object.put("istree", istree);
		object.put("childname", childname);

		try {

			// For example, fillName "orders" with type "xls" gives "orders.xls", which is
			// URL-encoded into the header.
			String name = fillName + "." + type;
			// reset clears any headers or buffered output set earlier, and it has to run before
			// getOutputStream so the new headers take effect.
			this.response.reset();
			this.response.setHeader("Content-Disposition",
					"attachment;filename=" + URLEncoder.encode(name, "UTF-8"));
			this.response.setCharacterEncoding("UTF-8");
			this.response.setContentType("application/vnd.ms-excel");

			os = this.response.getOutputStream();

			// Bypasses `rcm` and writes the export straight into the servlet output stream; the
			// method returns nothing, so the response body is whatever the service wrote.
			CommonServiceImpl<Object, Object> service = new CommonServiceImpl<Object, Object>(null, "", "");
			service.onExportDataDirect(contextSession, object.toString(), os);

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				// The output is flushed and closed even after a failure, so any bytes already
				// written are still sent.
				if (os != null) {
					os.flush();
					os.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		logger.debug("export success");

	}
}

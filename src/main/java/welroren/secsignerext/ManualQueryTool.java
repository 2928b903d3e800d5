/*
 * Exposes a lookup in the Signature Portal Manual as a tool with a fixed name, a usage
 * description, no declared parameters and a handler function. The handler turns a ManualQuery into
 * an answer string. It validates the query, loads the SecSign ID of the query's user in its
 * organisation, and replaces request-scoped services with stub instances. It then runs the manual
 * search on the question and returns either the result or a fixed no-match text.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;

public class ManualQueryTool implements ManualTool
{
	@Override
	public String getName()
	{
		return "querySignaturePortalManualTool";
	}

	@Override
	public String getDescription()
	{
		// The text says when the tool applies and when it does not, and gives sample questions; it
		// is returned unchanged on each call.
		return "Use this tool to look up authoritative information in the Signature Portal Manual.\n" +
			"\n" +
			"WHEN TO USE:\n" +
			"- Use this tool whenever the user asks about specific features, configuration options, workflows, " +
			"error messages, permissions, or administrative tasks of the Signature Portal.\n" +
			"- Use it when the user needs factual, detailed, or technical information that is documented in the " +
			"Signature Portal Manual.\n" +
			"\n" +
			"WHEN NOT TO USE:\n" +
			"- Do NOT use this tool for general conversational questions or content unrelated to the Signature " +
			"Portal.\n" +
			"- Do NOT use it for questions requiring opinions, summaries, or instructions beyond what is " +
			"documented.\n" +
			"\n" +
			"TYPICAL QUERIES:\n" +
			"- \"How do I configure X in the Signature Portal?\"\n" +
			"- \"What does error Y mean?\"\n" +
			"- \"Where can I manage users or organisations?\"\n" +
			"- \"How does feature Z work?\"\n" +
			"\n" +
			"The manual contains precise instructions for usage, configuration, troubleshooting, and administrative " +
			"management of the Signature Portal.";
	}

	@Override
	public List<ToolParameter> getParameters()
	{
		// No parameters are declared, because the handler reads the question from
		// ManualQuery.getQuestion().
		return Collections.emptyList();
	}

	@Override
	public Function<ManualQuery, String> getHandler()
	{
		return query ->
		{
			// Validation runs before any service call, so a query it rejects fails before
			// request-scoped services are replaced.
			validateQuery(query);
			try
			{
				// The SecSign ID is loaded before the replacements because the ServerConfig stub
				// below reads it in two of its getters.
				SecSignID secSignId = ServiceLocator.getInstance().getSecSignIdService().getSecSignId(
						query.getUserId(),
						query.getOrgId());

				// Replace the request scoped services to override default service behavior
				ServiceLocator.getInstance().replaceRequestScoped(SecSignIdUseProvider.class, new SecSignIdUseProvider() {});
				ServiceLocator.getInstance().replaceRequestScoped(EmailNotificationListener.class, new EmailNotificationListener() {});
				ServiceLocator.getInstance().replaceRequestScoped(ExtLdapDirProvider.class, new ExtLdapDirProvider() {});
				// The stub returns an empty server name, the query's org ID from getPort, its user
				// ID from getLifetime, the loaded SecSign ID as both SecSign ID and host name, and
				// type 0.
				ServiceLocator.getInstance().replaceRequestScoped(ServerConfig.class, new ServerConfig()
				{
					@NotNull
					@Override
					public String getServerName()
					{
						return "";
					}

					@NotNull
					@Override
					public Long getPort()
					{
						return query.getOrgId();
					}

					@Override
					public Long getLifetime()
					{
						return query.getUserId();
					}

					@Nullable
					@Override
					public String getSecSignId()
					{
						return secSignId.getSecSignId();
					}

					@Override
					public String getHostName()
					{
						return secSignId.getSecSignId();
					}

					@Override
					public int getType()
					{
						return 0;
					}
				});

				String response = ServiceLocator.getInstance().getManualSearchService().search(query.getQuestion());

				// A null or empty search result falls through to the fixed no-match answer.
				if (! StringUtils.isEmpty(response))
					return response;

				// The no-match text tells the reader of the answer not to invent content and to
				// refer the user to support.
				return "NO_MATCH_IN_MANUAL: The Signature Portal Manual contains no information relevant to this " +
					"question. Do not infer or create content. Tell the user that the requested information is not " +
					"documented and recommend contacting ExampleCorp Support for further assistance.";
			}
			catch (WorkflowException e)
			{
				// Function.apply cannot throw checked exceptions, so a WorkflowException is
				// wrapped in an unchecked exception.
				throw new UncheckedWrapperException(e);
			}
		};
	}
}

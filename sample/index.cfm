<!--- An example page: run the server with the README's command and open http://localhost:8500/index.cfm --->
<cfset greeting = "Hello">
<cfoutput><h1>#greeting#, #cgi.remote_addr#</h1></cfoutput>
<cftimer type="inline" label="page">
<p>Made at the server.</p>
</cftimer>

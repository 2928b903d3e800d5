/*
 * Lists running tasks and cancels them for dashboard sessions. GET gathers two kinds of tasks into
 * one map: unfinished HTTP exchanges of the server, and DbSessionConfig threads in the current
 * thread group that hold a request. DELETE takes a task id of the form name-hash, as built for
 * exchanges, and cancels each exchange that matches it. render turns the map set by GET into an
 * HTML list with one item per task, sorted by key.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TaskListResource
        extends LoginStepBase

{
    //~ Methods ------------------------------------------------------------------------------------

    @Override
    protected Set<Integer> getAllowedSessionTypes()
    {
        return DASHBOARD_SESSION_TYPES;
    }

    @Override
    protected void doGet( RequestContext ctx, Connection con )
          throws WorkflowException
    {
        if ( hasPathSegments() )
        {
            throw unknownEndpoint();
        }
        responseData = collectTasks( ctx, con );
    }

    @Override
    protected void doPost( RequestContext ctx, Connection con )
          throws WorkflowException
    {
        //not implemented;
        throw methodNotAllowed();
    }

    @Override
    protected void doDelete( RequestContext ctx, Connection con )
          throws WorkflowException
    {
        if ( hasPathSegments() )
        {
            cancelTask( getPathSegment(0), ctx, con );
        } else throw unknownEndpoint();
    }

    private final Map<String,Object> collectTasks( RequestContext ctx, Connection con )
          throws WorkflowException
    {
        // Either of the two permissions is enough.
        checkAnyPermission("welroren.secsignid.rest.v1.Task.getTaskList",
                           "welroren.secsignid.rest.v1.Task.getTaskListForDashboard");
        String fltrTaskName = getParameter( new String[] { "taskname" } );

        Map<String,Object> taskList = new HashMap<String,Object>();
        for ( HttpExchange exch : getServer().getRequests() )
        {
            // The exchange serving this request is skipped, so the list never shows its own
            // listing request.
            if ( exch != null && !exch.equals( this ) )
            {
                // Finished exchanges and those without a response are left out.
                if ( !exch.isFinished() && exch.getResponse() != null )
                {
                    Map<String,Object> taskInfo = new HashMap<String,Object>();
                    String taskName = exch.getTaskName();
                    // For example, task name export with hash code 12345 gives export-12345;
                    // cancelTask splits this back into its parts.
                    String taskId = taskName+"-"+exch.hashCode();
                    taskInfo.put( "taskid", taskId );
                    taskInfo.put( "name", exch.getDescription() );
                    taskInfo.put( "progress", exch.getProgress() );
                    taskInfo.put( "curnumprocessed", exch.getCurNumProcessed() );
                    taskInfo.put( "maxnumprocessed", exch.getMaxNumProcessed() );
                    taskInfo.put( "curitemprocessed", exch.getCurItemProcessed() );
                    // Without a taskname parameter every task is kept. With one, only tasks whose
                    // description starts with it are kept, so Imp matches Import users.
                    if ( StringUtils.isEmpty( fltrTaskName ) )
                    {
                        taskList.put( taskId, taskInfo );
                    } else if ( exch.getDescription().startsWith( fltrTaskName ) )
                    {
                        taskList.put( taskId, taskInfo );
                    }
                }
            }
        }
        ThreadGroup group = Thread.currentThread().getThreadGroup();
        // The array is sized from activeCount, and enumerate may fill fewer slots. The empty slots
        // stay null and fail the instanceof test below.
        Thread[] tarray  = new Thread[group.activeCount()];
        group.enumerate( tarray );
        for ( Thread t : tarray )
        {
            if ( t instanceof DbSessionConfig )
            {
                DbSessionConfig dbt = (DbSessionConfig)t;
                if ( dbt.getRequest() != null )
                {
                    Map<String,Object> taskInfo = new HashMap<String,Object>();
                    String taskDescr = dbt.getRequest().getRequestName();
                    // Takes the text after the last dot, so a.b.Export gives Export; without a dot
                    // the whole description is kept, because lastIndexOf returns -1 and the
                    // substring starts at 0.
                    String taskName = taskDescr.substring( taskDescr.lastIndexOf( '.' ) + 1 );
                    taskInfo.put( "taskid", "SecAppServer" );
                    taskInfo.put( "name", taskName );
                    // Fixed values are reported for these threads: progress 0.5 with 0 of 1
                    // processed.
                    taskInfo.put( "progress", 0.5f );
                    taskInfo.put( "curnumprocessed", 0L );
                    taskInfo.put( "maxnumprocessed", 1L );
                    taskInfo.put( "curitemprocessed", taskDescr );
                    // Keyed by thread name. Their taskid is SecAppServer for all such threads and
                    // has no dash, so cancelTask answers it as a bad request.
                    taskList.put( t.getName(), taskInfo );
                }
            }
        }
        return taskList;
    }

    private final void cancelTask( String taskId, RequestContext ctx, Connection con )
    throws WorkflowException
    {
        if (hasPermission("welroren.secsignid.rest.v1.Task.deleteTask") )
        {
            // Reverses the id built in collectTasks: exactly two dash-separated parts are
            // required, else 400. A non-numeric second part makes Integer.parseInt throw
            // NumberFormatException.
            String[] taskParts = taskId.split( "-" );
            if ( taskParts == null || taskParts.length != 2 )
            {
                throw badRequest();
            }
            String taskName = taskParts[0];
            int taskHash = Integer.parseInt( taskParts[1] );
            Logger.info( "Cancel processing of task "+taskId );
            for ( HttpExchange exch : getServer().getRequests() )
            {
                if ( exch != null && !exch.equals( this ) )
                {
                    // Name and hash code must both match. Every matching exchange is cancelled,
                    // and finding none is not an error.
                    if ( exch.getTaskName().equals( taskName ) )
                    {
                        if ( exch.hashCode() == taskHash )
                        {
                            exch.cancel();
                        }
                    }
                }
            }
        } else throw new WorkflowException( "User '"+session.getUserName()+"' is not allowed to stop a running task.", 403 );
    }
    
    @Override
    public StringBuilder render()
    {
        return buildHtml();
    }

    /**
     * Relies on responseData set by doGet. Top-level tokens are first replaced from a copy of
     * responseData. Then one list item per task is appended in sorted key order, and the list end
     * pattern closes the list.
     */
    private final StringBuilder buildHtml()
    {
        StringBuilder html = openListView( "task" );
        StringUtils.replaceTokens( html, MapUtil.merge( new HashMap<String,Object>(), responseData ), true );
        List<String> taskNames = new ArrayList<String>( responseData.keySet() );
        Collections.sort( taskNames );
        StringBuilder pattern = loadPattern( "pattern/pattern_task_listitem.html" );
        for ( String taskName : taskNames )
        {
            // A map holding only this task's entry; renderItem turns its inner map into
            // placeholders.
            Map<String,Object> subMap = MapUtil.subMap( responseData, new String[] { taskName } );
            StringBuilder item = new StringBuilder( pattern );
            StringUtils.replaceTokens( item, renderItem( subMap ), true );
            html.append( item );
        }
        html.append( loadPattern( "pattern/pattern_listview_end.html" ) );
        return html;
    }

    /** The placeholders of the task in the map: its values under "%key%". */
    @SuppressWarnings( "unchecked" )
    private final Map<String,String> renderItem( Map<String,Object> subMap )
    {
        Map<String,String> tokens = new HashMap<String,String>();
        for ( Object value : subMap.values() )
        {
            if ( value instanceof Map )
            {
                tokens.putAll( toPlaceholderMap( (Map<String,Object>)value ) );
            }
        }
        return tokens;
    }
}

/*
 * Sends one CommandInfo to a Shrek server over HTTP, choosing an endpoint path for each operation,
 * and wraps the reply in a reader, writer, property bag or cell set. Most calls go through
 * execute, which opens a connection from the shared Shrek_OlapConnection, posts the command as
 * JSON and validates the reply. Batch, compute and metadata calls close that connection at once,
 * while the reader and function paths keep it open for reading. getSendCommandInfo adapts the
 * command to a persistent sandbox, and updateMetadata stores sandbox creation or dropping on the
 * shared connection so later commands see it.
 */
package kd.bos.olap.shrek.dataSources

import kd.bos.olap.common.CellSet
import kd.bos.olap.common.CommandTypes
import kd.bos.olap.common.PropertyBag
import kd.bos.olap.dataSources.BackupCommandInfo
import kd.bos.olap.dataSources.BatchCommandInfo
import kd.bos.olap.dataSources.CommandInfo
import kd.bos.olap.dataSources.ComputingCommandInfo
import kd.bos.olap.dataSources.FunctionCommandInfo
import kd.bos.olap.dataSources.IOlapCommand
import kd.bos.olap.dataSources.IOlapDataReader
import kd.bos.olap.dataSources.IOlapDataWriter
import kd.bos.olap.dataSources.IPSandboxCommand
import kd.bos.olap.dataSources.MetadataCommandInfo
import kd.bos.olap.dataSources.OlapDataReader
import kd.bos.olap.dataSources.RecoveryCommandInfo
import kd.bos.olap.dataSources.SaveCommandInfo
import kd.bos.olap.dataSources.SaveCommandInfoV1
import kd.bos.olap.dataSources.SaveCommandInfoV2
import kd.bos.olap.dataSources.SelectCommandInfo
import kd.bos.olap.dataSources.SelectCommandInfoV1
import kd.bos.olap.metadata.IMetadataBuilder
import kd.bos.olap.metadata.MetadataTypes
import kd.bos.olap.util.JsonHelper
import kd.bos.olap.util.Res

class ShrekOlapCommand(private val commandInfo: CommandInfo, private val dbConn: Shrek_OlapConnection) : IOlapCommand {

    /**
     * Exécuter l'action de sauvegarde
     */
    override fun executeBackup() {
        // attention J'appelle explicitement la version 2 de l'api
        execute("/backup.v2", false).use { conn ->
            val backup = Shrek_OlapBackup(conn,
                    commandInfo as BackupCommandInfo)
            // use closes the connection after backup returns, and also when it throws.
            backup.backup()
        }
    }

    /**
     * Exécute la récupération.
     */
    override fun executeRecovery() {
        // Unlike backup, recovery opens the connection directly, so no command JSON is posted or
        // validated before Shrek_OlapRecovery takes over.
        dbConn.createConnection("/recovery.v2", commandInfo).use { conn ->
            val recovery = Shrek_OlapRecovery(conn,
                    commandInfo as RecoveryCommandInfo)
            recovery.recovery()
        }
    }

    /**
     * Exécuter la requête
     */
    override fun executeNonQuery() {
        // Dispatches on the runtime command type; any other type, such as a select or save
        // command, is rejected with UnsupportedCommandInfoException.
        when (commandInfo) {
            is BatchCommandInfo -> executeBatch()
            is ComputingCommandInfo -> executeCompute()
            is MetadataCommandInfo -> updateMetadata()
            else -> throw Res.getRuntimeException(Res.UnsupportedCommandInfoException,
                    commandInfo.toString())
        }
    }

    private fun executeBatch() {
        // NOTE : je dois fermer la connexion après l'exécution, je n'ai pas besoin de lire le résultat.
        this.execute("/batch", true)
    }

    /**
     * Lire l'action de la requête
     *
     * @param metadataBuilder Source de données de l'outil
     * @return lecteur
     */
    override fun executeReader(metadataBuilder: IMetadataBuilder): IOlapDataReader {
        // On success the connection stays open because the returned reader streams from it; it is
        // closed here only if creating the reader fails.
        val conn = execute("/query", false)
        try {
            val reader = conn.createReader()
            // SelectCommandInfoV1 is tested first, so it gets the V1 reader even if it is also a
            // SelectCommandInfo.
            return when (commandInfo) {
                is SelectCommandInfoV1 ->
                    ShrekOlapDataReaderV1(conn, reader, commandInfo, metadataBuilder)
                is SelectCommandInfo -> ShrekOlapDataReader(conn, reader, commandInfo, metadataBuilder)
                else -> throw Res.getRuntimeException(Res.UnsupportedCommandInfoException, commandInfo.toString())
            }
        } catch (ex: Throwable) {
            conn.close()
            throw ex
        }
    }

    override fun executeFunction(): PropertyBag {
        // NOTE : je n'ai pas besoin d'ouvrir une nouvelle connexion pour lire les résultats de l'appel du service.
        return execute("/function", false).use { conn ->
            val reader = conn.createReader()
            // The type check runs after the request has been sent, so an unsupported command still
            // reaches the server before it is rejected.
            if (commandInfo !is FunctionCommandInfo) {
                throw Res.getRuntimeException(Res.UnsupportedCommandInfoException,
                        commandInfo.toString())
            }

            // The reply is parsed as one JSON object into a map that backs the returned
            // PropertyBag.
            val bag = JsonHelper.mapper.readValue(reader, HashMap::class.java) as HashMap<String, String>
            PropertyBag(bag)
        }
    }

    /**
     * Exécuter des requêtes et renvoyer un ensemble de résultats
     *
     * @param metadataBuilder Source de données de l'outil
     * @return résultat de la requête
     */
    override fun executeCellSet(metadataBuilder: IMetadataBuilder): CellSet {
        // NOTE : la connexion est fermée une fois que CellSet a lu les données.
        val reader = executeReader(metadataBuilder)
        // CellSet reads the rows inside use, so the data reader is closed before the result is
        // returned.
        return OlapDataReader(reader).use { dataReader ->
            CellSet(dataReader)
        }
    }

    override fun createWriter(metadataBuilder: IMetadataBuilder): IOlapDataWriter {
        // Nothing is posted here; the open connection goes to the writer and is closed here only
        // when choosing a writer fails.
        val conn = dbConn.createConnection("/write", commandInfo)
        try {

            // The converted command is used, so under a persistent sandbox the writer gets the
            // sandbox copy. V1 and V2 are tested before SaveCommandInfo.
            val cmdInfo = getSendCommandInfo()
            return when (cmdInfo) {
                is SaveCommandInfoV1 -> ShrekOlapDataWriterV1(conn, cmdInfo, metadataBuilder)
                is SaveCommandInfoV2 -> ShrekOlapDataWriterV2(conn, cmdInfo, metadataBuilder)
                is SaveCommandInfo -> ShrekOlapDataWriter(conn, cmdInfo, metadataBuilder)
                else -> throw Res.getRuntimeException(Res.UnsupportedCommandInfoException, cmdInfo.toString())
            }
        } catch (ex: Throwable) {
            conn.close()
            throw ex
        }
    }

    /**
     * Exécute une opération de calcul
     */
    override fun executeCompute() {
        execute("/computing", true)
    }

    /**
     * Mettre à jour les méta-données
     */
    override fun updateMetadata() {
        // Creating a sandbox is checked before any request is sent: a connection already in a
        // sandbox, or a blank name, fails at once.
        if (commandInfo is MetadataCommandInfo
                && (commandInfo.metadataType == MetadataTypes.Sandbox)
                && (commandInfo.action == CommandTypes.create)) {
            if (dbConn.isSandboxEnv) {
                throw RuntimeException("sandbox has started.")
            }
            if (commandInfo.name.isBlank()) {
                throw RuntimeException("sandbox name must be set.")
            }
        }

        // The shared sandbox state changes only after execute returns without throwing.
        execute("/updateMetadata", true)
        if (commandInfo !is MetadataCommandInfo || commandInfo.metadataType != MetadataTypes.Sandbox) {
            return
        }
        // create stores the sandbox name on the shared connection and drop clears it. Any other
        // action throws, but only after the server has already received the request.
        when (commandInfo.action) {
            CommandTypes.create ->
                dbConn.sandBoxIdentity = commandInfo.name
            CommandTypes.drop ->
                dbConn.sandBoxIdentity = null
            else ->
                throw RuntimeException("sandbox not support action ${commandInfo.action}")
        }
    }

    /**
     * Returns the open connection unless autoCloseConnection is set; in that case finally closes
     * it even on success, so those callers must not read from the returned value.
     */
    private fun execute(accessStr: String, autoCloseConnection: Boolean): BoxedHttpConnection {
        val conn = dbConn.createConnection(accessStr, commandInfo)
        try {
            conn.setRequestProperty("Content-Type", "application/json")
            val os = conn.outputStream
            // The converted command is posted, not commandInfo, so a persistent sandbox name is
            // applied.
            JsonHelper.mapper.writeValue(os, getSendCommandInfo())
            os.flush()
            conn.validateResult()
            return conn
        } catch (ex: Throwable) {
            conn.close()
            throw ex
        } finally {
            if (autoCloseConnection) {
                conn.close()
            }
        }
    }

    /**
     * With no persistent sandbox name, the command is sent unchanged. With one, outside a sandbox
     * only sandbox metadata commands and IPSandboxCommand are accepted. An IPSandboxCommand is
     * replaced by a copy converted for that name both inside and outside a sandbox.
     */
    private fun getSendCommandInfo(): CommandInfo {
        // avec un sandbox persistant, seules les commandes de sandbox sont acceptées hors environnement sandbox
        if (dbConn.persistentSandboxName.isNotEmpty()) {
            if (!dbConn.isSandboxEnv
                    && !(commandInfo is MetadataCommandInfo
                    && (commandInfo.metadataType == MetadataTypes.Sandbox))
                    && commandInfo !is IPSandboxCommand<*>) {
                throw Res.getRuntimeException(Res.UnsupportedPSandboxCommandInfoException,
                        commandInfo)
            }
            if (commandInfo is IPSandboxCommand<*>) {
                return commandInfo.copyAndConvert(dbConn.persistentSandboxName)
            }
            return commandInfo
        }
        return commandInfo
    }
}

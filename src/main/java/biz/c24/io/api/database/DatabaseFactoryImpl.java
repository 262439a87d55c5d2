package biz.c24.io.api.database;

import biz.c24.io.api.DatabaseFactory;
import biz.c24.io.api.EnumerationUtils;
import biz.c24.io.api.FactoryException;
import biz.c24.io.api.FactoryUtils;
import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.DefaultValidationRule;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.Enumeration;
import biz.c24.io.api.data.EventMessage;
import biz.c24.io.api.data.IOXPathException;
import biz.c24.io.api.data.SourcedEnumeration;
import biz.c24.io.api.data.StringDataType;
import biz.c24.io.api.data.ValidationEvent;
import biz.c24.io.api.data.ValidationException;
import biz.c24.io.api.data.ValidationManager;
import biz.c24.io.api.data.ValidationRule;
import biz.c24.io.api.data.XPathStatement;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The JDBC implementation of {@link DatabaseFactory} that {@link biz.c24.io.api.Factory} loads by
 * name. The connection settings are child elements of the sourcedEnumeration or
 * databaseLookupValidator node:
 * <ul>
 * <li><code>url</code> (required): the JDBC URL, for the DriverManager to pick the driver;</li>
 * <li><code>username</code>: the user name;</li>
 * <li><code>password</code>: the encrypted password, read through
 * {@link FactoryUtils#parsePassword(ComplexDataObject, String)}.</li>
 * </ul>
 * A connection is opened for each query and closed after it.
 */
public class DatabaseFactoryImpl implements DatabaseFactory {
    /**
     * Creates the factory. Factory calls this constructor by reflection.
     */
    public DatabaseFactoryImpl() {
    }

    /**
     * Creates an enumeration whose values come from the node's <code>sqlQuery</code>. The query
     * runs when the enumeration is initialised. Each result row becomes a "row" object with one
     * string element per non-null column, named by the column label; the rows are held by a "Row"
     * container object. With an XPath, the values are the string values the XPath selects from the
     * container (e.g. <code>row/CODE</code>); without one, they are the values of the first column.
     *
     * @param sqlQueryTemplate the sourcedEnumeration node
     * @param id the root class name given for the enumeration (Factory passes its rootClass), kept
     *        by the enumeration
     * @param xpath selects the values from the rows, or null for the first column
     * @param multiValue true to trim the values (Factory passes its trim setting)
     * @param classLoader kept by the enumeration
     * @return the enumeration, to be initialised on first use
     * @throws FactoryException if the node has no sqlQuery or no url
     */
    public SourcedEnumeration createDataSourcedEnumeration(ComplexDataObject sqlQueryTemplate, String id,
            final XPathStatement xpath, final boolean multiValue, ClassLoader classLoader) throws FactoryException {
        String query = FactoryUtils.parseStringElement(sqlQueryTemplate, "sqlQuery", null);
        if (Utils.empty(query)) {
            throw new FactoryException("No required 'sqlQuery' element found in sourced enumeration");
        }
        ConnectionSettings settings = new ConnectionSettings(sqlQueryTemplate);
        return new DatabaseSourcedEnumeration(id, xpath, multiValue, classLoader, settings, query);
    }

    /**
     * Creates a rule that passes when the query finds the validated value. The query takes the
     * value's text as its one parameter, e.g.
     * <code>SELECT 1 FROM CURRENCY WHERE CODE = ?</code>, and finds it when it returns a row. A
     * null value passes.
     *
     * @param sqlQueryTemplate the databaseLookupValidator node
     * @param designURL the query (Factory passes the node's sqlQuery)
     * @return the rule
     * @throws FactoryException if the query is empty or the node has no url
     */
    public ValidationRule createDatabaseLookupValidationRules(ComplexDataObject sqlQueryTemplate, String designURL)
            throws FactoryException {
        if (Utils.empty(designURL)) {
            throw new FactoryException("No required 'sqlQuery' element found in database lookup validator");
        }
        return new DatabaseLookupRule(new ConnectionSettings(sqlQueryTemplate), designURL);
    }

    /**
     * The connection settings read from a node.
     */
    private static final class ConnectionSettings {
        private final String url;
        private final Properties properties = new Properties();

        ConnectionSettings(ComplexDataObject node) throws FactoryException {
            url = FactoryUtils.parseStringElement(node, "url", null);
            if (Utils.empty(url)) {
                throw new FactoryException("No required 'url' element found in database settings");
            }
            String user = FactoryUtils.parseStringElement(node, "username", null);
            if (user != null) {
                properties.setProperty("user", user);
            }
            String password = FactoryUtils.parsePassword(node, "password");
            if (password != null) {
                properties.setProperty("password", password);
            }
        }

        Connection open() throws SQLException {
            return DriverManager.getConnection(url, properties);
        }
    }

    /**
     * The enumeration read by a query.
     */
    private static final class DatabaseSourcedEnumeration extends SourcedEnumeration {
        private final ConnectionSettings settings;
        private final String query;

        DatabaseSourcedEnumeration(String rootClassName, XPathStatement xpath, boolean trim, ClassLoader classLoader,
                ConnectionSettings settings, String query) {
            super(rootClassName, null, xpath, trim, classLoader);
            this.settings = settings;
            this.query = query;
        }

        protected Enumeration createEnumeration() throws FactoryException {
            try (Connection connection = settings.open();
                    Statement statement = connection.createStatement();
                    ResultSet rs = statement.executeQuery(query)) {
                if (getXPath() == null) {
                    List<String> values = new ArrayList<String>();
                    while (rs.next()) {
                        String value = rs.getString(1);
                        if (value != null) {
                            values.add(isTrim() ? value.trim() : value);
                        }
                    }
                    return EnumerationUtils.createEnumeration(values.toArray(new String[values.size()]), null, null);
                }
                ComplexDataObject rows = FactoryUtils.createDummyOrUseNonDBContainerObject(readRows(rs), null);
                return EnumerationUtils.createEnumeration(rows, getXPath(), null, null, Boolean.valueOf(isTrim()));
            } catch (SQLException e) {
                throw new FactoryException("Error loading enumeration from database", e);
            } catch (IOXPathException e) {
                throw new FactoryException("Error selecting enumeration values from database rows", e);
            }
        }

        private List<ComplexDataObject> readRows(ResultSet rs) throws SQLException {
            ResultSetMetaData meta = rs.getMetaData();
            int columns = meta.getColumnCount();
            DataModel model = new DataModel();
            ComplexDataType rowType = new ComplexDataType();
            String[] labels = new String[columns];
            for (int i = 0; i < columns; i++) {
                labels[i] = meta.getColumnLabel(i + 1);
                rowType.addElementDecl(new Element(labels[i], 0, 1, new StringDataType(), model));
            }
            Element rowDecl = new Element("row", 1, 1, rowType, model);
            List<ComplexDataObject> rows = new ArrayList<ComplexDataObject>();
            while (rs.next()) {
                ComplexDataObject row = (ComplexDataObject) rowDecl.createObject();
                for (int i = 0; i < columns; i++) {
                    String value = rs.getString(i + 1);
                    if (value != null) {
                        row.addElement(labels[i], value);
                    }
                }
                rows.add(row);
            }
            return rows;
        }

        public String getErrorCode() {
            return null;
        }
    }

    /**
     * The lookup rule.
     */
    private static final class DatabaseLookupRule extends DefaultValidationRule {
        private final ConnectionSettings settings;
        private final String query;

        DatabaseLookupRule(ConnectionSettings settings, String query) {
            this.settings = settings;
            this.query = query;
            setName("Database lookup");
        }

        public boolean validate(Object value, DataComponent component, ComplexDataObject context,
                ValidationManager manager)
                throws ValidationException {
            if (value == null) {
                return true;
            }
            String text = Utils.formatObjectContent(component, value);
            boolean found;
            try (Connection connection = settings.open();
                    PreparedStatement statement = connection.prepareStatement(query)) {
                statement.setString(1, text);
                try (ResultSet rs = statement.executeQuery()) {
                    found = rs.next();
                }
            } catch (SQLException e) {
                manager.fireValidationEvent(new ValidationEvent(value, component, context,
                        ValidationResultEnum.FAILED_RULE_ERROR,
                        new EventMessage("The database lookup failed: " + e.getMessage())));
                return false;
            }
            if (!found) {
                manager.fireValidationEvent(new ValidationEvent(value, component, context,
                        ValidationResultEnum.FAILED_RULE_ERROR,
                        new EventMessage("The value '" + text + "' is not found by the database lookup")));
            }
            return found;
        }
    }
}

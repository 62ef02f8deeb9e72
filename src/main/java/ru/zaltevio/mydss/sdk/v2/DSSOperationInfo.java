package ru.zaltevio.mydss.sdk.v2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Информация об операции.
 */
public final class DSSOperationInfo extends ApiImportable implements Serializable {
  /**
   * Возможные статусы операции на сервере
   */
  public enum State {
    /**
     * Операция создана
     */
    Created,
    Challenged,
    /**
     * Операция доступна для обработки
     */
    Running,
    /**
     * Операция находится на стадии обработки
     */
    Processing,
    /**
     * Операция была отклонена
     */
    Declined,
    /**
     * Операция была отменена
     */
    Cancelled,
    /**
     * Операция выполнена с ошибкой.
     */
    Error,
    /**
     * Истек срок действия операции
     */
    Expired,
    /**
     * Операция успешно выполнена.
     */
    Completed,
    /**
     * Операция подтверждена.
     */
    Confirmed
  }

  // идентификатор операции
  protected String id;
  // тип операции
  protected String type;
  // описание операции: заголовок -> значение
  protected Map description;
  // дата создания операции
  protected long createdAt;
  // дата завершения операции
  protected long completedAt;
  // дата подтверждения результата операции
  protected long confirmedAt;
  // статус операции
  protected State state;
  // описание действий по операции
  protected Action[] actions;

  protected DSSOperationInfo() {
  }


  @Override
  public String toString() {
    return "DSSOperationInfo{" +
      "id='" + id + '\'' +
      ", type='" + type + '\'' +
      ", description=" + description +
      ", createdAt=" + createdAt +
      ", completedAt=" + completedAt +
      ", confirmedAt=" + confirmedAt +
      ", state=" + state +
      ", actions=" + Arrays.toString(actions) +
      '}';
  }

  @Override
  protected DSSOperationInfo importFromAPI(String json) {
    try {
      JSONObject rootObject = new JSONObject(json);
      // id is required: a missing id drops to the outer catch and leaves imported false.
      this.id = rootObject.getString("id");
      this.type = JsonUtils.readString(rootObject, "type");
      this.createdAt = JsonUtils.readLong(rootObject, "createdAt");
      this.confirmedAt = JsonUtils.readLong(rootObject, "confirmedAt");
      this.completedAt = JsonUtils.readLong(rootObject, "completedAt");
      String stateStr = JsonUtils.readString(rootObject, "state");
      try {
        // valueOf is case-sensitive and throws for an unknown or null name; state then becomes
        // null instead of failing the import.
        this.state = State.valueOf(stateStr);
      } catch (Exception ex) {
        DssLog.error("DSSOperationInfo","Operation state is undefined", ex);
        this.state = null;
      }
      // Always set to a map, possibly empty, before parsing, so getDescription returns non-null
      // after an import that gets this far.
      this.description = new HashMap();
      try {
        if (rootObject.has("description") && !rootObject.isNull("description")) {
          // The description comes as a string holding JSON, not as a nested object, so it is
          // parsed a second time. It is read from "keys" and "values" objects sharing keys, e.g.
          // keys {"k":"Sum"} with values {"k":"10"} gives the map entry Sum -> 10.
          JSONObject descriptionObject = new JSONObject(rootObject.getString("description"));
          JSONObject keysObject = descriptionObject.getJSONObject("keys");
          JSONObject valuesObject = descriptionObject.getJSONObject("values");
          Iterator<String> keys = keysObject.keys();
          while (keys.hasNext()) {
            String key = keys.next();
            String caption = JsonUtils.readString(keysObject, key);
            String value = JsonUtils.readString(valuesObject, key);
            if (caption != null && value != null && !caption.isEmpty() && !value.isEmpty()) {
              // Keyed by caption text, so two keys with the same caption keep only the later
              // value.
              this.description.put(caption, value);
            } else {
              DssLog.warning("DSSOperationInfo","Failed to parse key " + key);
            }
          }
        }
      } catch (Exception e) {
        DssLog.warning("DSSOperationInfo","Failed to parse operation description", e);
      }

      // When the key is absent, actions stays null and getActions returns an empty array; a bad
      // array also yields an empty array, and actions that fail to parse are dropped.
      if (rootObject.has("actions") && !rootObject.isNull("actions")) {
        try {
          JSONArray actionsJSONArray = rootObject.getJSONArray("actions");
          List<Action> actionsList = new ArrayList<>();
          for (int i = 0; i < actionsJSONArray.length(); ++i) {
            JSONObject actionObj = actionsJSONArray.getJSONObject(i);
            Action action = Action.importFromJSON(actionObj);
            if (action != null) {
              actionsList.add(action);
            }
          }
          this.actions = new Action[actionsList.size()];
          actionsList.toArray(this.actions);
        } catch (Exception ex) {
          DssLog.error("DSSOperationInfo","Cannot parse actions information properly", ex);
          this.actions = new Action[0];
        }
      }

      this.imported = true;
    } catch (Exception ex) {
      // The exception is not passed to the log here, so only the message is recorded.
      DssLog.error("DSSOperationInfo","Caught exception while trying to import operation info data");
      this.imported = false;
    }
    return this;
  }

  /**
   * Получить информацию о действиях с документом
   *
   * @return Информация о действиях с документом. Каждое действие представлено экземпляром {@link Action}
   */
  public Action[] getActions() {
    // Replaces null with an empty array on first call, so callers never get null.
    if (this.actions == null) {
      this.actions = new Action[0];
    }
    return actions;
  }

  /**
   * Получить дату завершения операции
   *
   * @return дата завершения операции
   */
  public long getCompletedAt() {
    return completedAt;
  }

  /**
   * Дата подтверждения результата операции
   *
   * @return дата подтверждения результата операции
   */
  public long getConfirmedAt() {
    return confirmedAt;
  }

  /**
   * Дата создания объекта операции
   * @return дата создания объекта операции
   */
  public long getCreatedAt() {
    return createdAt;
  }

  /**
   * Получить описание операции
   *
   * @return описание операции. Ключ карты - заголовок, значение - описание
   */
  public Map<String, String> getDescription() {
    return description;
  }

  /**
   * Получить идентификатор операции
   *
   * @return идентификатор операции
   */
  public String getId() {
    return id;
  }

  /**
   * Получить состояние операции
   *
   * @return состояние операции {@link State}
   */
  public State getState() {
    return state;
  }

  /**
   * Получить тип операции
   *
   * @return тип операции.
   */
  public String getType() {
    return type;
  }

  /**
   * Информация о действиях по документу с указанием идентификатора операции над документом
   * и идентификатора документа
   */
  public static class Action implements Serializable {

    /**
     * Возможные статусы операции над документом.
     */
    public enum ActionStatus {
      Considering,
      /**
       * Операция успешно завершена
       */
      Approved,
      /**
       * Операция отклонена
       */
      Declined,
      /**
       * Операция отложена
       */
      Postponed,
      /**
       * В ходе проведения операции произошла ошибка
       */
      Error
    }

    /**
     * Возможные значения подсостояния операции над документом
     */
    public enum ActionState {
      /**
       * Операция еще не выполнена
       */
      Pending,
      /**
       * Операция выполняется
       */
      Executing,
      /**
       * Операция выполнена
       */
      Executed,
      /**
       * В ходе проведения операции произошла ошибка
       */
      Error
    }

    // идентификатор действия над документом
    protected String id;
    // идентификатор документа
    protected String documentId;
    // идентификатор исходного документа
    protected String originalDocumentId;
    // статус действия над документом
    protected ActionStatus status;
    // подсостояние действия
    protected ActionState state;
    // результат выполнения действия
    protected String resultValue;
    // код ошибки
    protected String error;
    // описание ошибки
    protected String errorDescription;


    /**
     * Returns null only when an unexpected exception escapes; an unknown status or state just
     * leaves that field null.
     */
    protected static Action importFromJSON(JSONObject actionObj) {
      try {
        Action action = new Action();
        action.id = JsonUtils.readString(actionObj, "id");
        action.documentId = JsonUtils.readString(actionObj, "documentId");
        action.originalDocumentId = JsonUtils.readString(actionObj, "originalDocumentId");
        String statusStr = JsonUtils.readString(actionObj, "status");
        try {
          action.status = ActionStatus.valueOf(statusStr);
        } catch (Exception ex) {
          DssLog.warning("DSSOperationInfo","Unknown action status", ex);
          action.status = null;
        }
        String stateStr = JsonUtils.readString(actionObj, "state");
        try {
          action.state = ActionState.valueOf(stateStr);
        } catch (Exception ex) {
          DssLog.warning("DSSOperationInfo","Unknown action state", ex);
          action.state = null;
        }
        action.resultValue = JsonUtils.readString(actionObj, "resultValue");
        action.error = JsonUtils.readString(actionObj, "error");
        action.errorDescription = JsonUtils.readString(actionObj, "errorDescription");
        return action;
      } catch (Exception e) {
        DssLog.warning("DSSOperationInfo","Failed to parse action info", e);
        return null;
      }
    }

    @Override
    public String toString() {
      return "Action{" +
        "id='" + id + '\'' +
        ", documentId='" + documentId + '\'' +
        ", originalDocumentId='" + originalDocumentId + '\'' +
        ", status='" + status + '\'' +
        ", state='" + state + '\'' +
        ", resultValue='" + resultValue + '\'' +
        ", error='" + error + '\'' +
        ", errorDescription='" + errorDescription + '\'' +
        '}';
    }


    /**
     * Получить идентификатор документа, к которому была применена операция
     *
     * @return идентификатор документа, к которому была применена операция
     */
    public String getDocumentId() {
      return documentId;
    }

    /**
     * Получить код ошибки.
     *
     * @return код ошибки
     */
    public String getError() {
      return error;
    }

    /**
     * Получить описание ошибки.
     *
     * @return описание ошибки
     */
    public String getErrorDescription() {
      return errorDescription;
    }

    /**
     * Получить идентификатор действия
     * @return идентификатор действия
     */
    public String getId() {
      return id;
    }

    /**
     * Получить идентификатор исходного документа.
     *
     * @return идентификатор исходного документа
     */
    public String getOriginalDocumentId() {
      return originalDocumentId;
    }

    /**
     * Получение результата действия.
     *
     * @return результат действия
     */
    public String getResultValue() {
      return resultValue;
    }

    /**
     * Получить подсостояние действия с документом {@link ActionState}.
     *
     * @return подсостояние действия с документом
     */
    public ActionState getState() {
      return state;
    }

    /**
     * Получить статус операции {@link ActionStatus}
     *
     * @return статус операции
     */
    public ActionStatus getStatus() {
      return status;
    }
  }
}

/*
 * Describes one editable user-profile field: it builds the Android view for the field's type,
 * moves values between that view and a User object, and supplies the validation checkers. The view
 * methods all work on the view that inflateView returns: loadValue fills it from a User,
 * setEditable turns editing on or off, and getValue reads it back as text. That text is what a
 * CustomFieldChecker receives, together with a map from every field to its view. Checkers return 0
 * for valid input or a string resource id for the message, and several find sibling fields in that
 * map by name, which works because equality and hashing use the name alone.
 */
package com.drarivio.android.ui.entities;

import android.content.Context;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.messaging.DrarivioMessagingService;
import com.drarivio.sdk.entities.User;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.UsersService;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * This class handles most of the functionality of user profile fields,
 * including reading and writing to the views and encapsulating common
 * validation logic. In addition, the predefined options are included
 * as static fields on the class, along with some interfaces that can
 * be extended to provide custom client-specific options.
 *
 */
public class UserProfileField
{
    private static final String TAG = UserProfileField.class.getName();

    /**
     * Selects the layout in inflateView and decides which widget setEditable, getValue and
     * loadValue reach; Phone values lose their non-digits when read, and LowercaseString differs
     * from String here only in not getting the cap-words input type.
     */
    public enum FieldType
    {
        LowercaseString, String, Password, Email, Number, Phone, Gender, Boolean
    }

    /**
     * Acts as the field's whole identity for equals, hashCode and the name lookups the checkers
     * make ("password", "username", "email", "phone"), and loadValue finds the User field of this
     * exact name by reflection.
     */
    public final String name;
    public final int titleResource;
    /**
     * May be null: firstName, lastName, companyName, phone, age, gender and optinPush are built
     * without one.
     */
    public final CustomFieldChecker checker;
    public final CustomFieldUserCustomizer userCustomizer;
    private final FieldType type;

    /**
     * UserProfileField -- base constructor
     *
     * @param name Valid names are those found in {@link com.drarivio.sdk.entities.User}
     * @param type The type of control used to display this field
     * @param titleResource A string resource which will be displayed above the field
     * @param checker An (optional) client supplied validation implementation
     */
    public UserProfileField(String name, FieldType type, int titleResource, CustomFieldChecker checker)
    {
        // Delegates with a null customizer.
        this(name, type, titleResource, checker, null);
    }

    /**
     * UserProfileField -- prefered constructor, most fields have no need for a user customizer.
     *
     * @param name Valid names are those found in {@link com.drarivio.sdk.entities.User}
     * @param type The type of control used to display this field
     * @param titleResource A string resource which will be displayed above the field
     * @param checker An (optional) client supplied validation implementation
     * @param userCustomizer A customizer that will take care of loading and saving this field,
     * overriding other settings.
     */
    public UserProfileField(String name, FieldType type, int titleResource,
                            CustomFieldChecker checker, CustomFieldUserCustomizer userCustomizer)
    {
        this.name = name;
        this.type = type;
        this.titleResource = titleResource;
        this.checker = checker;
        this.userCustomizer = userCustomizer;
    }

    /**
     * Supplies a field check implementation. If no errors are found during validation,
     * checkField should return 0. If errors are encountered during validation, an appropriate
     * string resource should be returned.
     *
     */
    public interface CustomFieldChecker
    {
        /**
         * The built-in checkers call trim() on fieldContent without a null check, so callers must
         * pass non-null text; getValue(view, "") gives an empty string instead of null.
         */
        public int checkField(String fieldContent, Map<UserProfileField, View> allViews, Context context);
    }

    /**
     * Users of this API can provide an implementation that will fill in the fields of
     * the User object which the API did not include or override them. The view
     * is included to allow checkbox and radiobutton customizations.
     *
     */
    public interface CustomFieldUserCustomizer
    {
        public User customizeUser(User user, View view);
    }

    /**
     * Five digits, optionally followed by a hyphen and four digits; matches() needs the whole
     * string, so "12345" and "12345-6789" pass while "1234" and "12345-67" fail.
     */
    private static final Pattern POSTAL_CODE_REGEX = Pattern.compile("\\d\\d\\d\\d\\d(-\\d\\d\\d\\d)?");

    public static CustomFieldChecker passwordChecker = new CustomFieldChecker()
    {
        public int checkField(String fieldContent, Map<UserProfileField, View> allViews, Context context)
        {
            // blank passwords are ok when reconfiguring the user
            if (Drarivio.getUsername() != null && !UsersService.isUserAnonymous(context)) return 0;
            // Reached only when no username is set or the current user is anonymous, so a new
            // account needs a password that is not blank after trimming; whitespace alone fails.
            return fieldContent.trim().isEmpty() ? R.string.user_profile_need_value : 0;
        }
    };

    /**
     * Compares trimmed texts, so "abc " matches "abc"; when the map holds no field named
     * "password" the loop finds nothing and the check passes.
     */
    public static CustomFieldChecker matchesPasswordChecker = new CustomFieldChecker()
    {
        public int checkField(String fieldContent, Map<UserProfileField, View> allViews, Context context)
        {
            for (Map.Entry<UserProfileField, View> entry : allViews.entrySet())
            {
                if (entry.getKey().name.equals("password"))
                {
                    EditText password = (EditText) entry.getValue().findViewById(android.R.id.edit);
                    return password.getText().toString().trim().equals(fieldContent.trim()) ?
                            0 : R.string.user_profile_password_mismatch;
                }
            }
            return 0;
        }
    };

    public static CustomFieldChecker usernameChecker = new CustomFieldChecker()
    {
        public int checkField(String fieldContent, Map<UserProfileField, View> allViews, Context context)
        {
            // A blank username fails at once, before the lookup below is started.
            if (fieldContent.trim().isEmpty()) return R.string.user_profile_need_value;

            // If this is the current user don't check that the username is taken
            if (fieldContent.trim().equals(Drarivio.getUsername())) return 0;

            // The final copy lets the anonymous Callback capture the view found by the loop.
            final EditText nameEditText;
            EditText usernameText = null;

            for (Map.Entry<UserProfileField, View> entry : allViews.entrySet())
            {
                if (entry.getKey().name.equals("username"))
                {
                    usernameText = (EditText) entry.getValue().findViewById(android.R.id.edit);
                    break;
                }
            }
            nameEditText = usernameText;
            if (nameEditText != null)
            {
                // The lookup runs with the trimmed fieldContent and its answer comes back through
                // the callback, after this method has already returned 0, so a taken name shows up
                // only as error text on the username EditText and never as a return value.
                UsersService.userExists(fieldContent.trim(), new Callback<Boolean>()
                {
                    public void onSuccess(Boolean exists)
                    {
                        if (exists) nameEditText.setError("Username already taken");
                    }

                    public void onFailure(Throwable throwable)
                    {

                    }
                });
            }
            return 0;
        }
    };

    public static CustomFieldChecker phoneNumberChecker = new CustomFieldChecker()
    {
        public int checkField(String fieldContent, Map<UserProfileField, View> allViews, Context context)
        {
            if (fieldContent.trim().isEmpty()) return R.string.user_profile_need_value;

            // Parentheses and spaces become dots before the global-number test, so "(555)
            // 123-4567" is tested as ".555..123-4567".
            String maybeValidPhoneNumber = fieldContent.trim().replace('(', '.').replace(')', '.').replace(' ', '.');
            boolean isValidPhoneNumber = PhoneNumberUtils.isGlobalPhoneNumber(maybeValidPhoneNumber);

            if (!isValidPhoneNumber) return R.string.user_profile_need_valid_phone_number;
            // The length is taken from the untrimmed original, formatting characters included: a
            // digits-only "5551234" (7) is rejected, "5551234567" (10) passes.
            if (fieldContent.length() < 10) return R.string.user_profile_need_valid_phone_number;

            return 0;
        }
    };

    public static CustomFieldChecker postalCodeChecker = new CustomFieldChecker()
    {
        public int checkField(String fieldContent, Map<UserProfileField, View> allViews, Context context)
        {
            // A blank postal code is accepted; non-blank text is matched untrimmed, so " 12345"
            // fails.
            if (fieldContent.trim().isEmpty()) return 0;
            if (!POSTAL_CODE_REGEX.matcher(fieldContent).matches())
            {
                return R.string.user_profile_need_valid_postal_code;
            }
            return 0;
        }
    };

    public static CustomFieldChecker emailChecker = new CustomFieldChecker()
    {
        public int checkField(String fieldContent, Map<UserProfileField, View> allViews, Context context)
        {
            if (fieldContent.trim().isEmpty()) return R.string.user_profile_need_value;
            // A whole-string match on the untrimmed text, so a trailing space fails here even
            // though a blank check above used trim().
            if (!Patterns.EMAIL_ADDRESS.matcher(fieldContent).matches())
            {
                return R.string.user_profile_need_valid_email;
            }
            return 0;
        }
    };

    public static CustomFieldChecker optionalEmailChecker = new CustomFieldChecker()
    {
        public int checkField(String fieldContent, Map<UserProfileField, View> allViews, Context context)
        {
            // Blank passes; anything else must satisfy the full emailChecker, including its
            // pattern.
            if (fieldContent.trim().isEmpty()) return 0;
            return emailChecker.checkField(fieldContent, allViews, context);
        }
    };

    public static CustomFieldChecker optinEmailChecker = new CustomFieldChecker()
    {
        public int checkField(String fieldContent, Map<UserProfileField, View> allViews, Context context)
        {
            // Boolean.valueOf yields true only for "true" in any letter case; the "false" that
            // getValue returns for an unchecked box unboxes to false and the check passes.
            Boolean isChecked = Boolean.valueOf(fieldContent);
            if (!isChecked) return 0;

            for (Map.Entry<UserProfileField, View> entry : allViews.entrySet())
            {
                if (entry.getKey().name.equals("email"))
                {
                    // The email is read through getValue with an "" default, so a blank email
                    // reaches emailChecker as an empty string, fails with need_value, and is
                    // reported as the opt-in message instead.
                    String email = entry.getKey().getValue(entry.getValue(), "");
                    return emailChecker.checkField(email, allViews, context) == 0 ?
                            0 : R.string.user_profile_optin_email_need_valid_email;
                }
            }
            // Without an email field in the map there is nothing to check against, so opting in
            // passes.
            return 0;
        }
    };

    public static CustomFieldChecker optinPhoneChecker = new CustomFieldChecker()
    {
        public int checkField(String fieldContent, Map<UserProfileField, View> allViews, Context context)
        {
            Boolean isChecked = Boolean.valueOf(fieldContent);
            if (!isChecked) return 0;

            for (Map.Entry<UserProfileField, View> entry : allViews.entrySet())
            {
                if (entry.getKey().name.equals("phone"))
                {
                    // getValue strips non-digits from a Phone field, so "(555) 123-4567" arrives
                    // as "5551234567", which passes both the global-number test and the
                    // ten-character minimum.
                    String phoneNumber = entry.getKey().getValue(entry.getValue(), "");
                    return phoneNumberChecker.checkField(phoneNumber, allViews, context) == 0 ?
                            0 : R.string.user_profile_optin_phone_need_valid_phone_number;
                }
            }
            return 0;
        }
    };

    /**
     * These constants read the checker fields while the class initializes, so each keeps the
     * checker object assigned at that moment; assigning a new object to one of the public checker
     * fields later does not change them.
     */
    public static final UserProfileField username = new UserProfileField("username", FieldType.LowercaseString,
            R.string.user_profile_username, usernameChecker);

    public static final UserProfileField password = new UserProfileField("password", FieldType.Password,
            R.string.user_profile_password, passwordChecker);

    public static final UserProfileField confirmPassword = new UserProfileField("confirmPassword", FieldType.Password,
            R.string.user_profile_confirm_password, matchesPasswordChecker);

    public static final UserProfileField firstName = new UserProfileField("firstName", FieldType.String,
            R.string.user_profile_first_name, null);

    public static final UserProfileField lastName = new UserProfileField("lastName", FieldType.String,
            R.string.user_profile_last_name, null);

    public static final UserProfileField companyName = new UserProfileField("companyName", FieldType.String,
            R.string.user_profile_company_name, null);

    public static final UserProfileField email = new UserProfileField("email", FieldType.Email,
            R.string.user_profile_email, optionalEmailChecker);

    /**
     * Carries no checker of its own; its format is tested here only through optinPhoneChecker when
     * the phone opt-in box is checked.
     */
    public static final UserProfileField phone = new UserProfileField("phone", FieldType.Phone,
            R.string.user_profile_phone, null);

    public static final UserProfileField age = new UserProfileField("age", FieldType.Number,
            R.string.user_profile_age, null);

    public static final UserProfileField gender = new UserProfileField("gender", FieldType.Gender,
            R.string.user_profile_gender, null);

    // These need to agree with the field names of com.drarivio.sdk.entities.User
    public static final UserProfileField postalCode = new UserProfileField("postalCode", FieldType.Number,
            R.string.user_profile_postal_code, postalCodeChecker);

    /**
     * The value checked is "true" or "false" from the checkbox, and the email field's content is
     * validated only when it is "true".
     */
    public static final UserProfileField optinEmail = new UserProfileField("optinEmail", FieldType.Boolean,
            R.string.user_profile_optin_email, optinEmailChecker);

    public static final UserProfileField optinPhone = new UserProfileField("optinPhone", FieldType.Boolean,
            R.string.user_profile_optin_phone, optinPhoneChecker);

    /**
     * Has no checker; loadValue sets its box from the messaging service before the reflection
     * step.
     */
    public static final UserProfileField optinPush = new UserProfileField("optinPush", FieldType.Boolean,
            R.string.user_profile_optin_notifications, null);

    /**
     * Only the name is compared, so two instances with the same name but different types or
     * checkers are equal and collide as map keys.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserProfileField that = (UserProfileField) o;

        if (!name.equals(that.name)) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // Kept consistent with equals by hashing the name alone.
        return name.hashCode();
    }


    /**
     * Returns a detached view inflated with a null parent, so the layout root's own layout params
     * are not applied here.
     */
    public View inflateView(LayoutInflater inflater)
    {
        View fieldView;

        switch (type)
        {
            case Number:
                fieldView = inflater.inflate(R.layout.profile_item_number, null);
                break;

            case Phone:
                // Phone reuses the number layout, adds live formatting while typing and caps input
                // at 14 characters, exactly the length of "(555) 123-4567".
                fieldView = inflater.inflate(R.layout.profile_item_number, null);
                EditText tempTextView = (EditText) fieldView.findViewById(android.R.id.edit);
                tempTextView.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
                tempTextView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(14) });
                break;

            case Email:
                fieldView = inflater.inflate(R.layout.profile_item_string, null);
                EditText emailTextView = (EditText) fieldView.findViewById(android.R.id.edit);
                // The email variation gives the keyboard email-address input for this field.
                emailTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;

            case String:
                fieldView = inflater.inflate(R.layout.profile_item_string, null);
                EditText stringTextView = (EditText) fieldView.findViewById(android.R.id.edit);
                // Capitalises each word, which suits names; LowercaseString below keeps the
                // layout's own input type.
                stringTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                break;

            case Gender:
                fieldView = inflater.inflate(R.layout.profile_item_gender, null);
                // Several fields can share these framework ids, so saving state is disabled to
                // stop Android's restore-by-id from overwriting the checked state that loadValue
                // sets.
                fieldView.findViewById(android.R.id.button1).setSaveEnabled(false);
                fieldView.findViewById(android.R.id.button2).setSaveEnabled(false);
                break;

            case Password:
                fieldView = inflater.inflate(R.layout.profile_item_password, null);
                break;

            case LowercaseString:
                fieldView = inflater.inflate(R.layout.profile_item_string, null);
                break;

            case Boolean:
                fieldView = inflater.inflate(R.layout.profile_item_boolean, null);
                CheckBox checkBox = (CheckBox) fieldView.findViewById(android.R.id.checkbox);
                // Boolean boxes start checked and do not save state, for the same reason as the
                // gender buttons; loadValue then replaces the initial check.
                checkBox.setChecked(true);
                checkBox.setSaveEnabled(false);
                break;

            default:
                fieldView = inflater.inflate(R.layout.profile_item_string, null);
                EditText defaultTextView = (EditText) fieldView.findViewById(android.R.id.edit);
                defaultTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                break;
        }

        return fieldView;
    }

    /**
     * Turning editing off always reaches the widget; the two early returns below only block
     * turning it on, leaving the widget in whatever state it already had.
     */
    public void setEditable(boolean editable, View fieldView, Context context)
    {
        if (type == FieldType.Boolean)
        {
            CheckBox box = (CheckBox) fieldView.findViewById(android.R.id.checkbox);
            box.setEnabled(editable);
        } else if (type == FieldType.Gender)
        {
            RadioButton maleButton = (RadioButton) fieldView.findViewById(android.R.id.button1);
            RadioButton femaleButton = (RadioButton) fieldView.findViewById(android.R.id.button2);
            maleButton.setEnabled(editable);
            femaleButton.setEnabled(editable);
        } else
        {
            // If the user is already signed in don't let them edit the username field.
            if (editable && equals(username) && !UsersService.isUserAnonymous(context)) return;

            // If the email is used as the username, disallow editing the email,
            // since this implicitly changes the username.
            if (editable && Drarivio.getSettings().getBoolean("useEmailAsUsername", false)
                    && this.name.equals("email")) return;

            // Every other type keeps its text in the android.R.id.edit child, so that is the only
            // widget toggled here.
            EditText editable_view = (EditText) fieldView.findViewById(android.R.id.edit);
            editable_view.setEnabled(editable);
        }
    }

    public TextView getWidgetView(View view)
    {
        // An EditText child wins regardless of type; the switch only handles views without one.
        EditText tempView = (EditText) view.findViewById(android.R.id.edit);
        if (tempView != null) return tempView;

        switch (type)
        {
            case Boolean:
                return (CheckBox) view.findViewById(android.R.id.checkbox);

            case Gender:
                // For gender the second radio button is returned as the field's widget.
                return (RadioButton) view.findViewById(android.R.id.button2);

            default:
                return null;
        }
    }

    public String getValue(View view, String defaultValue)
    {
        // Substitutes defaultValue whenever getValue yields null, which covers blank text and an
        // unselected gender.
        String value = getValue(view);
        return value == null ? defaultValue : value;
    }

    public String getValue(View view)
    {
        EditText tempView = (EditText) view.findViewById(android.R.id.edit);
        if (tempView != null)
        {
            // Text is trimmed before the checks below, so input of only spaces counts as empty.
            String content = tempView.getText().toString().trim();
            if (type == FieldType.Phone)
            {
                // Removes every non-digit, so "(555) 123-4567" becomes "5551234567".
                content = content.replaceAll("\\D", "");
            }

            // Empty text becomes null, letting callers tell "no value" apart from a value.
            return content.length() == 0 ? null : content;
        }

        switch (type)
        {
            case Boolean:
                CheckBox box = (CheckBox) view.findViewById(android.R.id.checkbox);
                // A Boolean field always yields "true" or "false", never null.
                return box.isChecked() ? "true" : "false";

            case Gender:
                RadioButton maleBox = (RadioButton) view.findViewById(android.R.id.button1);
                // button1 is read as male and button2 as female; with neither checked the result
                // is null.
                if (maleBox.isChecked()) return "male";

                RadioButton femaleBox = (RadioButton) view.findViewById(android.R.id.button2);
                if (femaleBox.isChecked()) return "female";

                return null;

            default:
                return null;
        }
    }

    /**
     * Reads the User field named by name through reflection, so a name that User does not declare
     * is only logged and the view is left unchanged.
     */
    public void loadValue(View view, com.drarivio.sdk.entities.User user)
    {
        if (type == FieldType.Boolean)
        {
            // The message service isn't part of the user object, so we need to check it directly
            if (this.name.equals("optinPush"))
            {
                // optinPush comes from the messaging service rather than the User object.
                CheckBox box = (CheckBox) view.findViewById(android.R.id.checkbox);
                box.setChecked(DrarivioMessagingService.isEnabled(view.getContext()));
            }

            try
            {
                // This lookup also runs for optinPush: if User declares a boolean of that name its
                // value replaces the state just set, otherwise the failure is logged and the
                // messaging-service state stays.
                Field field = com.drarivio.sdk.entities.User.class.getDeclaredField(name);
                field.setAccessible(true);
                // getBoolean needs a field of boolean type; any other type throws an unchecked
                // exception, which these catch blocks do not handle.
                boolean doCheck = field.getBoolean(user);

                CheckBox box = (CheckBox) view.findViewById(android.R.id.checkbox);
                box.setChecked(doCheck);
            } catch (NoSuchFieldException e)
            {
                Log.e(TAG, "Unable to find requested field: " + name);
            } catch (IllegalAccessException e)
            {
                Log.e(TAG, "IllegalAccessException", e);
            }
        } else if (type == FieldType.Gender)
        {
            // A gender other than male or female leaves both radio buttons as they were.
            if (user.getGender() == User.GenderType.MALE)
            {
                RadioButton box =  (RadioButton) view.findViewById(android.R.id.button1);
                box.setChecked(true);
            } else if (user.getGender() == User.GenderType.FEMALE)
            {
                RadioButton box =  (RadioButton) view.findViewById(android.R.id.button2);
                box.setChecked(true);
            }

        } else
        {
            try
            {
                Field field = com.drarivio.sdk.entities.User.class.getDeclaredField(name);
                // setAccessible lets reflection read the field even when User does not make it
                // public.
                field.setAccessible(true);
                Object object = field.get(user);
                // A null value leaves any existing text in the EditText untouched instead of
                // clearing it.
                if (object == null) return;
                // Non-string values are shown through toString, so an age of 42 appears as "42".
                String text = object.toString();

                EditText editText = (EditText) view.findViewById(android.R.id.edit);
                editText.setText(text);
            } catch (NoSuchFieldException e)
            {
                Log.e(TAG, "Unable to find requested field: " + name);
            } catch (IllegalAccessException e)
            {
                Log.e(TAG, "IllegalAccessException", e);
            }
        }
    }
}

package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;
import mellevex.layout.macro.Macro;
import mellevex.layout.validator.Validator;

/** Base of the button macros (Save, Cancel). */
public abstract class ButtonMacro extends Macro
{
  public ButtonMacro(LayoutPart parent)
  {
    super(parent);
  }

  /**
   * Does nothing here, so a button adds no mandatory-field checks unless a subclass overrides
   * this.
   */
  public void checkMandatory(Validator v)
  {
  }
}

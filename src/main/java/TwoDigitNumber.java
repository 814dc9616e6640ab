/**
 * Keeps an integer split into tens and units, with tens not limited to one digit: the int
 * constructor turns 123 into 12 and 3, and -23 into -2 and -3 through Java's truncating division.
 * multiply and the signed path of add recombine the value, work on it and split it again.
 */
public final class TwoDigitNumber
{
  public int tens;
  public int units;

  public TwoDigitNumber(int tens, int units)
  {
    this.tens = tens;
    this.units = units;
  }

  public TwoDigitNumber(int num) {
    this.tens = (num / 10);
    this.units = (num % 10);
  }

  public static TwoDigitNumber multiply(TwoDigitNumber a, int factor) {
    int temp = a.tens * 10 + a.units;
    temp *= factor;
    return new TwoDigitNumber(temp);
  }

  public final void add(TwoDigitNumber a)
  {
    if ((this.tens < 0) || (a.tens < 0))
    {
      // The sum takes the constructor's form: 11 + -23 gives tens -1 and units -2.
      int sum = this.tens * 10 + this.units + a.tens * 10 + a.units;
      this.tens = sum / 10;
      this.units = sum % 10;
    }
    else {
      // Non-negative path: (1,7) plus (0,5) carries 1, giving tens 2 and units 12 % 10 = 2.
      int tensCarry = 0;
      if (this.units + a.units > 9)
        tensCarry = 1;
      this.tens += tensCarry + a.tens;
      this.units += a.units;
      this.units %= 10;
    }
  }
}
